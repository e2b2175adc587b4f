/*
 * Switch whose on state mirrors whether the app is running: paused turns it off and resumed turns
 * it on. While it is on stage it listens to the app's pause and resume signals, subscribing
 * through the system dispatcher. Each signal rereads isPaused() and applies it through the app's
 * thread controller.
 */
package app.ui.headerlocation;

import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import app.core2.App;

public class ForecastVisibilityToggle extends SwitchBox {

	/**
	 * Starts true, so a first update that finds the app paused changes nothing.
	 */
	private boolean collapsed = true;
	private App context;

	public ForecastVisibilityToggle(App app) {
		super(app.getStageHolder().canvas.yoStage);

		context = app;
	}

	private Listener weatherListener = (Listener<Event>) e -> {
		updateFromContext();
	};
	
	private Listener optionsListener = (Listener<Event>) e -> {
		updateFromContext();
	};
	
	/**
	 * paused is read now, but the switch changes later, on the thread controller.
	 */
	private void updateFromContext() {
		boolean paused = context.isPaused();
		context.getThreadController().post(() -> {
			setCollapsed(paused);
			return null;
		});
	}

	@Override
	public void doDispose() {
		super.doDispose();

		RsSystemContext.getInstance().dispatcher.post(() -> {
			context = null;

			return null;
		});
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		RsSystemContext.getInstance().dispatcher.post(() -> {
			App context = this.context;
			// Returns early if disposal has already cleared the context.
			if (context == null) {
				return null;
			}
			context.pauseSignal.add(weatherListener);
			this.context.resumeSignal.add(optionsListener);

			updateFromContext();

			return null;
		});
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();

		RsSystemContext.getInstance().dispatcher.post(() -> {
			context.pauseSignal.remove(weatherListener);
			context.resumeSignal.remove(optionsListener);
			return null;
		});
	}


	private void applyCollapsed() {
		toggleSwitch.setOn(!collapsed);
	}

	private void setCollapsed(boolean value) {
		// A repeated value is ignored, so the switch is only touched on a real change.
		if (this.collapsed == value) {
			return;
		}
		this.collapsed = value;
		applyCollapsed();
	}
}
