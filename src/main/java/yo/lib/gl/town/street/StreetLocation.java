/*
 * Describes one point on the street map that a man's route can start or end at. Subclasses can
 * give the place an entering behaviour and a reservation.
 */
package yo.lib.gl.town.street;

import app.core.script.Script;
import yo.lib.gl.town.man.Man;

/**
 * A place on the street life's map: a road (or a car lane), x, screen y and depth z (NaN when
 * not given), the direction to face there and the street end it is at (anchor 1 start, 2 end, -1
 * none).
 */
public class StreetLocation {
	public Road road;
	public StreetLane lane;
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public int direction;
	/**
	 * Stays -1 unless a caller sets it.
	 */
	public int anchor = -1;

	/**
	 * What a man does when his route ends here; null when he just walks off.
	 */
	public Script createEnterScript(Man man) {
		return null;
	}

	/**
	 * Keeps the place for a man on his way to it.
	 */
	public void reserve() {
	}

	/**
	 * Gives back what reserve took; like reserve it does nothing here, so a plain location can be
	 * reserved any number of times.
	 */
	public void release() {
	}
}
