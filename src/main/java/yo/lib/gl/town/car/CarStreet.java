/*
 * A Street whose bounds go straight to Street's constructor, plus a list of StreetLane objects
 * kept alongside it.
 */
package yo.lib.gl.town.car;

import java.util.ArrayList;

import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLane;

/**
 * A street that cars drive, in one or two lanes.
 */
public class CarStreet extends Street {
	/**
	 * Starts empty, and callers fill it with the lanes.
	 */
	public final ArrayList<StreetLane> lanes = new ArrayList<>();

	public CarStreet(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}
}
