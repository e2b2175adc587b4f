/*
 * Sends flocks through FlyingObjectsPart: each bird is a small dark flyer at the part's distance,
 * and all birds of a flock go the same way at the same speed.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.gl.actor.HorizontalScroller;
import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * Birds of a type ("crow") at a distance: now and then while the landscape plays, a flock of three
 * to seven flies over the view, each bird at a height of up to vectorHeight vector units under the
 * top of the part.
 */
public class BirdsPart extends FlyingObjectsPart {
	/**
	 * Vector units a second.
	 */
	private static final float SPEED = 80;

	public String birdType = "bird";
	public float vectorHeight = 100;

	public BirdsPart(float distance, String path, String anchor) {
		super(path, anchor, 20000, 60000);
		myDistance = distance;
	}

	@Override
	protected void spawn() {
		float vectorScale = getVectorScale();
		int direction = Math.random() < 0.5 ? -1 : 1;
		// Math.random() * 5 truncates to 0 to 4, so a flock has 3 to 7 birds.
		int count = 3 + (int) (Math.random() * 5);
		for (int i = 0; i < count; i++) {
			LandscapeActor bird = createFlyer(birdType, 8, 3, 0x202020, myDistance);
			// A random height from 0 to vectorHeight vector units below the part's top.
			bird.setWorldY((float) Math.random() * vectorHeight * vectorScale);
			bird.vx = direction * SPEED * vectorScale;
			fly(bird, new HorizontalScroller(bird));
			// The flock keeps together behind the first bird.
			bird.setWorldX(bird.getWorldX() - direction * (float) Math.random() * 80 * vectorScale);
		}
	}
}
