/*
 * Reads the sprite's size back from its vertex array and hit-tests against that box.
 */
package app.sprite;

/**
 * An untextured quad of one colour, the size set by setSize.
 */
public class RootContainer extends Sprite {

	public RootContainer() {
		super(null);
		setSize(0, 0);
	}

	@Override
	public float getWidth() {
		return getMyVertices()[2];
	}

	@Override
	public float getHeight() {
		return getMyVertices()[5];
	}

	@Override
	public boolean hitTest(float x, float y) {
		// The strict comparisons leave the edges out: with width 10, both x 0 and x 10 miss.
		return x > 0 && x < getWidth() && y > 0 && y < getHeight();
	}
}
