/*
 * Root display container that owns the view size, the background color, and model, view and
 * projection matrices that start as identity, plus signals for size, update and invalidation. Its
 * constructor builds the controller, overlay, camera and layer through overridable create methods,
 * then starts an idle timer whose ticks fire the invalidate signal. Direct children get their
 * stage root set when added and cleared when removed. doDispose releases the helpers and stops the
 * timer.
 */
package engine.display;

import support.core.Logger;
import stage.text.SignalHolder;
import app.event.Event;
import app.event.Listener;
import app.event.Signal;
import app.sprite.Renderer;
import s.a.i0.time.IdleTimer;
import app.core.engine.view.camera.Density;
import app.core.engine.view.layer.StageManager;

public class Stage extends DisplayContainer {

	public final float[] getBackgroundColor() {
		return backgroundColor;
	}

	public final StageManager getLayer() {
		return layer;
	}

	public final SignalHolder getOverlay() {
		return overlay;
	}

	public final int getHeight() {
		return height;
	}

	public final Renderer getRenderer() {
		return renderer;
	}

	public final int getWidth() {
		return width;
	}

	public final StageController getController() {
		return controller;
	}

	public final Signal<Event> getInvalidateSignal() {
		return invalidateSignal;
	}

	public final Signal<Event> getUpdateSignal() {
		return updateSignal;
	}

	public final Signal<Event> getSizeSignal() {
		return sizeSignal;
	}

	public final Density getCamera() {
		return camera;
	}

	public final float[] getModelMatrix() {
		return modelMatrix;
	}

	public final float[] getViewMatrix() {
		return viewMatrix;
	}

	public final float[] getProjMatrix() {
		return projMatrix;
	}

	/**
	 * Whether the HUD may slide on this stage where slides are restricted (DeviceFlags).
	 */
	public final boolean getSlideEnabled() {
		return slideEnabled;
	}

	public final void setSlideEnabled(boolean value) {
		slideEnabled = value;
	}

	public final Boolean getPortrait() {
		return portrait;
	}

	/**
	 * Returns early when nothing changed, so sizeSignal fires only on real changes. A square
	 * counts as portrait, so 800x800 gives true. Width and height start at 0, so a first
	 * setSize(0, 0) returns early and leaves portrait false.
	 */
	public final void setSize(int width, int height) {
		if (this.width == width && this.height == height)
			return;
		this.width = width;
		this.height = height;
		this.portrait = width <= height;
		sizeSignal.dispatch(null);
	}

	/**
	 * Forwards to each child in order and computes no transform of its own; the child count is
	 * read once before the loop.
	 */
	@Override
	public void updateTransform() {
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject dor = (DisplayObject) getChildren().get(i);
			dor.updateTransform();
		}
	}

	// Packs a 0xRRGGBB color into the normalized RGB components of the background.
	public final void setBackgroundColor(int color) {
		float[] backgroundColor = this.backgroundColor;
		// For example, 0xFF8000 gives 1.0, about 0.502 and 0.0; any bits above the low 24 are
		// masked off.
		backgroundColor[0] = (color >> 16 & 0xff) / 255.0F;
		backgroundColor[1] = (color >> 8 & 0xff) / 255.0F;
		backgroundColor[2] = (color & 0xff) / 255.0F;
	}

	private Renderer renderer;

	private final Listener<Event> tickListener;
	private final Density camera;
	private StageManager layer;
	private StageController controller;
	private SignalHolder overlay;
	private IdleTimer ticker;
	private Signal<Event> invalidateSignal;
	private Signal<Event> updateSignal;
	private Signal<Event> sizeSignal;
	private float[] modelMatrix;
	private float[] viewMatrix;
	private float[] projMatrix;

	private final float[] backgroundColor;

	private boolean portrait;
	private boolean slideEnabled = true;
	private int height;
	private int width;



	public Stage(Renderer renderer) {
		super();

		backgroundColor = new float[]{0f, 0f, 0f};
		modelMatrix = Matrices.identityMatrix4();
		viewMatrix = Matrices.identityMatrix4();
		projMatrix = Matrices.identityMatrix4();

		// The signals exist before the create methods below run, so those factories can already
		// reach them through the getters.
		this.sizeSignal = new Signal<Event>();
		this.updateSignal = new Signal<Event>();
		this.invalidateSignal = new Signal<Event>();
		this.renderer = renderer;
		setMyInteractive(true);
		this.tickListener = new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				getInvalidateSignal().dispatch(null);
			}
		};
		// These overridable factories run inside this constructor, so a subclass override executes
		// before the subclass's own field initializers and constructor body.
		controller = createController();
		overlay = createOverlay();
		camera = createCamera();
		layer = createLayer();
		// Invalidates the stage every 12 hours
		ticker = new IdleTimer(12 * 60 * 60 * 1000);
		// The listener joins the tick signal before start, so it is attached when the timer
		// begins; the period above is 43,200,000 ms.
		ticker.getTickSignal().add(tickListener);
		ticker.start();
	}

	public SignalHolder createOverlay() {
		return new SignalHolder();
	}

	@Override
	public void addChild(DisplayObject child) {
		super.addChild(child);
		child.setStageRoot(this);
	}


	@Override
	public void addChildAt(DisplayObject child, int index) {
		super.addChildAt(child, index);
		child.setStageRoot(this);
	}

	public StageController createController() {
		return new StageController(this);
	}

	public StageManager createLayer() {
		return  new StageManager(this);
	}

	public Density createCamera() {
		return new Density(this);
	}

	/**
	 * camera is final, so it is disposed but still referenced afterward; the tick listener is
	 * detached before the timer is stopped.
	 */
	@Override
	protected void doDispose() {
		Logger.logInfo("Stage.doDispose()");
		renderer = null;
		overlay.dispose();
		overlay = null;
		camera.dispose();
		layer.dispose();
		layer = null;
		controller = null;
		if (ticker != null) {
			ticker.getTickSignal().remove(tickListener);
			ticker.stop();
			ticker = null;
		}
	}

	@Override
	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		child.setStageRoot(null);
	}


}
