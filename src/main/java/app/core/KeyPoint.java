/*
 * An immutable pair of position and value; PointInterpolator casts value to Number.
 */
package app.core;

/**
 * A value at a point x, for PointInterpolator.
 */
public class KeyPoint {
	public final float x;
	public final Object value;

	public KeyPoint(float x, Object value) {
		this.x = x;
		this.value = value;
	}
}
