/*
 * A tick-driven animation. start registers a ticker listener and places the flag at the part's
 * scaled pole height. Each tick then reduces y until it clamps at the resting height, and the
 * listener unregisters itself.
 */
package app.landscape.houses.mainline;

import app.event.Event;
import app.event.Listener;

import engine.display.DisplayObject;

// Moves the flag up the pole until it reaches its resting height.
public class FlagWaver {
	private static float speed = 50;
	private final FlagPart flagPart;
	private float flagY = 0;
	/**
	 * Guards stopIfRunning so the listener is removed at most once.
	 */
	private boolean running;

	private Listener<Event> tickListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			float delta = flagPart.getStageModel().ticker.getDelta();
			DisplayObject flagImage = flagPart.getFlag();
			float deltaSec = delta / 1000;
			// The step is speed times elapsed seconds times the vector scale; for example, a 16 ms
			// tick at scale 1 moves 0.8 units, so going from 1030 to 860 takes about 3.4 seconds.
			float v = (deltaSec * speed) * flagPart.getVectorScale();
			flagY -= v;
			boolean isStopNeeded = false;
			if (flagY < flagPart.getScaledFlagY()) {
				flagY = flagPart.getScaledFlagY();
				isStopNeeded = true;
			}

			flagImage.setY(flagY);

			if (isStopNeeded) {
				stop();
			}
		}
	};

	public FlagWaver(FlagPart flagPart) {
		this.flagPart = flagPart;
	}
	
	private void stop() {
		running = false;
		flagPart.getStageModel().ticker.onTick.remove(tickListener);
	}
	
	public void start() {
		running = true;
		flagPart.getStageModel().ticker.onTick.add(tickListener);
		flagY = flagPart.getScaledPoleY();
		flagPart.getFlag().setY(flagPart.getScaledPoleY());
	}
	
	public void stopIfRunning() {
		if (running) {
			stop();
		}
	}
}
