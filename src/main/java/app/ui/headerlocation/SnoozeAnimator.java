/*
 * Pulses a button's scale on each ticker tick between start and stop, timing from start.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.ActionButton;
import rs.lib.time.Ticker;

import app.event.Event;
import app.event.Listener;

/**
 * Makes the snooze button breathe while the alarm prompt shows: every 2 s its scale swells to
 * 1.08 and back in the first 600 ms, about its centre, only while it is on the stage.
 */
public class SnoozeAnimator {
	private static final float CYCLE_MS = 2000;
	private static final float PULSE_MS = 600;
	private ActionButton button;
	private Ticker ticker;
	private long elapsed = 0;

	public SnoozeAnimator(Ticker ticker, ActionButton button) {
		this.button = button;
		this.ticker = ticker;
	}

	public void start() {
		elapsed = 0;
		ticker.onTick.add(pulseListener);
	}

	public void stop() {
		// The scale goes back to 1, so a pulse cut short leaves no enlarged button.
		ticker.onTick.remove(pulseListener);
		button.setScaleX(1);
		button.setScaleY(1);
	}

	private final Listener<Event> pulseListener = event -> {
		if (button.getStage() == null) return;
		elapsed += ticker.getDelta();
		// Example: at elapsed 2300, 2300 % 2000 is 300 and t is 0.5, the sine's peak, so the scale
		// is 1.08; from 600 to 1999 ms of each cycle t is at least 1 and the scale stays 1.
		float t = (elapsed % (long) CYCLE_MS) / PULSE_MS;
		float scale = t < 1 ? 1 + 0.08f * (float) Math.sin(Math.PI * t) : 1;
		button.setPivotX(button.getWidth() / 2);
		button.setPivotY(button.getHeight() / 2);
		button.setScaleX(scale);
		button.setScaleY(scale);
	};
}
