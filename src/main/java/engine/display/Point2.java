/*
 * A mutable 2D float point with public x and y, matching getters and setters, and an "(x, y)"
 * string form; the no-argument constructor gives the origin.
 */
package engine.display;

public class Point2 {

	public float x;
	public float y;

	public Point2() {
		this.x = 0;
		this.y = 0;
	}

	public Point2(final float x, final float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
