/*
 * Base of a landscape scene. init links it to the stage and its model, then lets the subclass
 * build the part tree and hand it over with setView. Changes to the box's content visibility and
 * play are passed to the view, which attaches, plays and detaches the parts. Stage model changes
 * reach the view through a listener that init adds and doDispose removes, so init must run before
 * dispose.
 */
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
	/**
	 * The loader sets this before init; getAssetsTextureDir reads it.
	 */
	public LandscapeInfo info;
	public final Signal<LandscapeHostEvent> onHostEvent = new Signal<>();
	protected YoStageModel stageModel;
	protected YoStage yoStage;
	private LandscapeView view;
	/**
	 * Set on the first attach only, so view.opened runs once in the landscape's life even when it
	 * is hidden and shown again.
	 */
	private boolean opened;

	public Landscape() {
		// Touches pass through to the parts' tappable things.
		setInteractive(true);
	}

	/**
	 * The delta is the DataEvent's data; changes that come before a view is set are dropped.
	 */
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

	/**
	 * init has run.
	 */
	public final boolean isInitialised() {
		return yoStage != null;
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
		// Needs a view: with none set, this fails with a NullPointerException.
		return view.getLand();
	}

	public final void setView(LandscapeView view) {
		this.view = view;
		invalidate();
	}

	/**
	 * The assets folder of the landscape's art: landscape/ and the short id of a built-in
	 * landscape (landscape/town for com.yowindow.town).
	 */
	public String getAssetsTextureDir() {
		String id = info != null ? info.getId() : null;
		// With no info or no id the folder is landscape/share. An id with no dot is used whole,
		// since lastIndexOf gives -1 and the substring starts at 0.
		return "landscape/" + (id == null ? "share" : id.substring(id.lastIndexOf('.') + 1));
	}

	/**
	 * Adds the smoke of a chimney at x, y (vector units) of the house's art, at the house's
	 * distance.
	 */
	public static void addHouseSmokePart(LandscapePart house, float x, float y, float distance) {
		LandscapePart smoke = new LandscapePart("smoke");
		smoke.vectorX = x;
		smoke.vectorY = y;
		smoke.setDistance(distance);
		house.add(smoke);
	}

	public final void dispatchHostEvent(LandscapeHostEvent e) {
		onHostEvent.dispatch(e);
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (view == null) return;
		if (value && !view.isAttached) {
			view.attach();
			// Play is set right after attach because doContentPlay only reaches an attached view,
			// so play changes made while it was hidden would otherwise be missed.
			view.setPlay(isPlay());
			// The first show opens the landscape: its parts start what they show (the train).
			if (!opened) {
				opened = true;
				view.opened();
			}
		} else if (!value && view.isAttached) {
			// Hiding detaches the view but keeps it, so the next show attaches the same parts
			// again.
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
		// Removing the listener stops later model changes from reaching parts that are being
		// disposed.
		stageModel.onChange.remove(onStageModelChange);
		if (view != null) view.dispose();
		view = null;
	}
}
