/*
 * Plain mutable holder of left, top, width and height with an area and a point test.
 */
package engine.display;

/**
 * A mutable rectangle: left, top, width and height.
 */
public class Rectangle {
	private float x;
	private float y;
	private float width;
	private float height;

	public Rectangle() {
	}

	public Rectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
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

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float getArea() {
		// Negative when exactly one of width or height is negative.
		return width * height;
	}

	/**
	 * The left and top edges are inside, the right and bottom edges are not.
	 */
	public boolean contains(float px, float py) {
		// Example: for Rectangle(0, 0, 10, 5), the point (0, 0) is inside and (10, 2) is not. With
		// a zero or negative width or height, no point is inside.
		return px >= x && px < x + width && py >= y && py < y + height;
	}
}
