package yo.lib.gl.stage;

import task.CompositeTask;
import task.TaskEvent;
import yo.lib.gl.stage.landscape.LandscapeClassLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;

/**
 * Loads the landscape of an id for the YoStage and, when the load succeeds, shows it there in
 * place of the one before. Runs on the GL thread.
 */
public class YoStageLandscapeSelectTask extends CompositeTask {
	private final YoStage stage;
	private final String landscapeId;
	private LandscapeLoadTask loadTask;

	public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
		this.stage = stage;
		this.landscapeId = landscapeId;
		setName("YoStageLandscapeSelectTask, id=" + landscapeId);
	}

	public String getLandscapeId() {
		return landscapeId;
	}

	@Override
	protected void doInit() {
		loadTask = new LandscapeClassLoadTask(stage, landscapeId);
		add(loadTask);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (isSuccess() && !stage.isDisposed()) stage.selectLandscape(loadTask.landscape);
	}
}
