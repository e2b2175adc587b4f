/*
 * Holds a lane's street, depth band and travel direction as final fields, set once by the
 * constructor.
 */
package yo.lib.gl.town.street;

/**
 * A lane of a car street: its depth from z1 to z2 and its direction of travel (1 left, 2 right).
 */
public class StreetLane {
	public final Street street;
	public final float z1;
	public final float z2;
	public final int direction;

	public StreetLane(Street street, float z1, float z2, int direction) {
		this.street = street;
		this.z1 = z1;
		this.z2 = z2;
		this.direction = direction;
	}
}
