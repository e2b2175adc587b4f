/*
 * After start, spawns a "Heart" display object over a man at a fixed interval and animates each
 * one until it is removed. Hearts and their ages live in two parallel lists kept at matching
 * indices, so an add or remove must touch both. dispose removes the remaining hearts and stops
 * spawning.
 */
package yo.lib.gl.town.man;

import engine.display.DisplayObject;

/**
 * Hearts rising over a man in love (the notable date 2): one a second, each rising and fading
 * out over two seconds.
 */
public class ManHeartsController {
	private static final long INTERVAL_MS = 1000;
	private static final long LIFE_MS = 2000;
	private final Man myMan;
	private boolean myIsStarted;
	/**
	 * Starts at zero, so the first tick after start spawns a heart at once.
	 */
	private long myNextHeartMs;
	private final java.util.ArrayList<DisplayObject> myHearts = new java.util.ArrayList<>();
	private final java.util.ArrayList<Long> myAges = new java.util.ArrayList<>();

	public ManHeartsController(Man man) {
		myMan = man;
	}

	public void start() {
		myIsStarted = true;
	}

	public void tick(long deltaMs) {
		if (!myIsStarted) return;
		myNextHeartMs -= deltaMs;
		if (myNextHeartMs <= 0) {
			myNextHeartMs = INTERVAL_MS;
			DisplayObject heart = myMan.getStreetLife().getActorsSpriteTree().buildDobForKey("Heart");
			if (heart != null) {
				// Dividing the height by the man's y scale places the heart at head height in the
				// container's own units; the 0.01 floor prevents a division by zero.
				heart.setY(-myMan.getHeight() / Math.max(0.01f, myMan.getScaleY()));
				myMan.getContainer().addChild(heart);
				myHearts.add(heart);
				myAges.add(0L);
			}
		}
		// Iterates backwards so that removals don't shift the indices still to be visited.
		for (int i = myHearts.size() - 1; i >= 0; i--) {
			DisplayObject heart = myHearts.get(i);
			long age = myAges.get(i) + deltaMs;
			if (age >= LIFE_MS) {
				myMan.getContainer().removeChild(heart);
				myHearts.remove(i);
				myAges.remove(i);
				continue;
			}
			myAges.set(i, age);
			// Rises 0.02 units per ms, which is 20 per second; alpha falls linearly from 1, to 0.5
			// at 1000 ms.
			heart.setY(heart.getY() - deltaMs * 0.02f);
			heart.setAlpha(1 - (float) age / LIFE_MS);
		}
	}

	public void dispose() {
		for (DisplayObject heart : myHearts) myMan.getContainer().removeChild(heart);
		myHearts.clear();
		myAges.clear();
		myIsStarted = false;
	}
}
