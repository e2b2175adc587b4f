/*
 * Adds nothing to Road; its type alone makes initMap file it among the streets.
 */
package yo.lib.gl.town.street;

/**
 * A road across the view: people walk it from side to side (profile), from x1 to x2.
 */
public class Street extends Road {
	public Street(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}
}
