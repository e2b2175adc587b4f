/*
 * Rotates a button on a ticker in 3000 ms cycles. start() hooks the tick and, when the button is
 * next added to a stage, centres its pivot so it turns about its middle. stop() unhooks the tick
 * and resets the angle.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.ActionButton;
import rs.lib.time.Ticker;

import app.event.Event;
import app.event.Listener;

public class RotatingIconAnimator {
	private ActionButton icon;
	/**
	 * Milliseconds ticked while the button is on a stage. stop() does not reset it, so cycles
	 * resume where they left off.
	 */
	private long elapsed = 0;
	private Ticker ticker;

	public RotatingIconAnimator(Ticker ticker, ActionButton icon) {
		this.icon = icon;
		this.ticker = ticker;
	}

	public void stop() {
		ticker.onTick.remove(rotateListener);
		icon.setRotation(0);
	}

	public void start() {
		icon.getOnAddedToStage().add(addedListener);
		ticker.onTick.add(rotateListener);
	}

	private Listener addedListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			icon.getOnAddedToStage().remove(this);
			icon.validate();
			icon.setPivotX(icon.getWidth() / 2);
			icon.setPivotY(icon.getHeight() / 2);
		}
	};

	private Listener rotateListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (icon.getStage() == null) return;
			elapsed += ticker.getDelta();
			float timeSpan = 3000;
			// Only the first 600 ms of a cycle move. The wiggle is sin(phase * 20) * 15 degrees,
			// converted to radians. Example: at an elapsed time of 27300 the cycle index is 9 and
			// timePhase is 0.1, so the rotation is 0.1 / 0.2 * 360 = 180 degrees.
			float timePhase = (elapsed % 3000L) / timeSpan;
			float alphaPhase = (float)(elapsed) / timeSpan;
			double rotation;
			float rotationF = 0;
			float fullRotationTimeSpan = 600;
			float rotationTimeSpan = 20;
			if (timePhase <= fullRotationTimeSpan / timeSpan) {
				// every tenth cycle makes a full turn, the others only wiggle
				if (((long)alphaPhase) % 10 == 9) {
					rotation = (timePhase / (fullRotationTimeSpan / timeSpan)) * 1.0f * 360;
				} else {
					rotation = Math.sin((timePhase / (fullRotationTimeSpan / timeSpan)) * rotationTimeSpan) * 15;
				}
				rotationF = (float) (Math.PI * rotation / 180f);
				icon.setRotation(rotationF);
			} else {
				icon.setRotation(0);
			}
		}
	};
}
