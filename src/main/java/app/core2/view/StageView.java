/*
 * Bridges the Android view and the GL thread: the main thread forwards attach, size changes and
 * touches by posting to the renderer's thread controller, and all work on the ThreadStage happens
 * on that thread. The stage is built once, after the first attach, and every posted task checks
 * it, since it may be null before then or disposed afterwards. onResume and onPause unpause and
 * pause the renderer, and dispose posts the disposal of the stage and renderer to the GL thread.
 */
package app.core2.view;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.core.support.thread.ThreadController;
import app.core2.App;
import app.event.Event;
import app.signal.Signal;
import app.sprite.Renderer;
import app.sprite.ThreadStage;

/**
 * The view of the app's GL surface. Its renderer (app.sprite.Renderer) runs the GL thread; once
 * the view is attached to a window the surface exists, and on the GL thread the stage is built
 * there, sized to the view, and onSurfaceCreated is dispatched.
 */
public class StageView extends FrameLayout {
	public final Signal<Event> onSurfaceCreated = new Signal<>();
	/**
	 * The listeners of the GL debug output that setDebugFlags turns on.
	 */
	public final ArrayList<Object> onDebugEvent = new ArrayList<>();
	/**
	 * A touch on the view, on the main thread (before the stage gets it on the GL thread).
	 */
	public final Signal<Event> onUserInteraction = new Signal<>();
	public final Renderer renderer;
	private ThreadStage stage;
	private int debugFlags;

	public StageView(App app) {
		super(app.getContext());
		renderer = new Renderer(app.getContext());
	}

	public ThreadController getThreadController() {
		return renderer.getThreadController();
	}

	public ThreadStage getStage() {
		return stage;
	}

	public void setDebugFlags(int flags) {
		debugFlags = flags;
	}

	public void onResume() {
		renderer.setPaused(false);
	}

	public void onPause() {
		renderer.setPaused(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A later reattach keeps the existing stage instead of building a second one.
		if (stage != null) return;
		// As a real surface, it is created after the main thread's current work (which adds the listeners).
		post(() -> getThreadController().post(() -> {
			stage = new ThreadStage(renderer);
			// getWidth and getHeight are read on the GL thread when the task runs.
			stage.setSize(getWidth(), getHeight());
			onSurfaceCreated.dispatch(null);
			return null;
		}));
	}

	/**
	 * Touches go to the stage on the GL thread (a copy of the event, which Android reuses).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onUserInteraction.dispatch(null);
		// The GL task recycles this copy whether or not a stage received it.
		MotionEvent copy = MotionEvent.obtain(event);
		long time = event.getEventTime();
		getThreadController().post(() -> {
			if (stage != null && !stage.isDisposed()) stage.dispatchMotionEvent(copy, time);
			copy.recycle();
			return null;
		});
		// Returning true claims the whole gesture, so the later move and up events also reach this
		// view.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// w and h are captured here, so the stage gets the size from this change and not the
		// view's size at the time the task runs.
		getThreadController().post(() -> {
			if (stage != null && !stage.isDisposed()) stage.setSize(w, h);
			return null;
		});
	}

	public void dispose() {
		getThreadController().post(() -> {
			if (stage != null) stage.dispose();
			stage = null;
			// The renderer is disposed after the stage, inside the same GL task.
			renderer.dispose();
			return null;
		});
	}
}
