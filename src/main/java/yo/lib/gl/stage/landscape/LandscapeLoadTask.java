/*
 * Base composite task for loading one landscape; it carries the requested id, a public landscape
 * field and the stage, which it releases on finish.
 */
package yo.lib.gl.stage.landscape;

import task.CompositeTask;
import task.TaskEvent;

import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTask extends CompositeTask {
	public String landscapeId;
	public Landscape landscape;
	protected YoStage myYoStage;

	public LandscapeLoadTask(YoStage yoStage, String landscapeId) {
		myYoStage = yoStage;
		this.landscapeId = landscapeId;
	}

	@Override
	protected void doFinish(TaskEvent event){
		super.doFinish(event);
		// Cleared after super.doFinish so finish handling can still use the stage, and the
		// finished task no longer keeps it reachable.
		myYoStage = null;
	}
}
