/*
 * Both fields start at 0; the class only stores them and has no operations.
 */
package app.core.math;

/**
 * A mutable pair of floats, public so callers write x and y directly.
 */
public class Vector2 {
	public float x;
	public float y;
}
