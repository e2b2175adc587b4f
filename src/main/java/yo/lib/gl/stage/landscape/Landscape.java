package yo.lib.gl.stage.landscape;

import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;
import app.signal.Signal;
import rs.lib.gl.util.RsBox;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The animated scene's landscape: a box on the YoStage whose view holds the tree of landscape
 * parts. The parts attach while the landscape's content is visible, play while it plays, and
 * hear each change of the stage model. A part asks the host for something (open the alarm clock)
 * through dispatchHostEvent.
 */
public abstract class Landscape extends RsBox {
	public LandscapeInfo info;
	public final Signal<LandscapeHostEvent> onHostEvent = new Signal<>();
	protected YoStageModel stageModel;
	protected YoStage yoStage;
	private LandscapeView view;

	private final Listener<Event> onStageModelChange = event -> {
		if (view != null) view.stageModelChange((YoStageModelDelta) ((DataEvent) event).data);
	};

	/**
	 * Builds the landscape for the stage: doInit makes the view and its parts.
	 */
	public final void init(YoStage yoStage) {
		this.yoStage = yoStage;
		stageModel = yoStage.getStageModel();
		stageModel.onChange.add(onStageModelChange);
		doInit();
	}

	protected void doInit() {
	}

	public final YoStageModel getStageModel() {
		return stageModel;
	}

	public final YoStage getYoStage() {
		return yoStage;
	}

	public final LandscapeView getView() {
		return view;
	}

	public final LandscapePart getRootPart() {
		return view;
	}

	public final LandPart getLand() {
		return view.getLand();
	}

	public final void setView(LandscapeView view) {
		this.view = view;
		invalidate();
	}

	public final void dispatchHostEvent(LandscapeHostEvent e) {
		onHostEvent.dispatch(e);
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (view == null) return;
		if (value && !view.isAttached) {
			view.attach();
			view.setPlay(isPlay());
		} else if (!value && view.isAttached) {
			view.detach();
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		if (view != null && view.isAttached) view.setPlay(play);
	}

	@Override
	protected void doLayout() {
		if (view != null) view.layout();
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		stageModel.onChange.remove(onStageModelChange);
		if (view != null) view.dispose();
		view = null;
	}
}
