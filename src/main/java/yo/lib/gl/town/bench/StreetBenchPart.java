/*
 * Spreads the seats evenly across screenXRange, which must be set before any seat position is
 * asked for, and turns a reserved vacant seat into a BenchLocation.
 */
package yo.lib.gl.town.bench;

import app.core.Range;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

/**
 * A bench by a street, at depth z: its seats spread over the screen x range at the seats' screen
 * height; a man walks to it from the street.
 */
public class StreetBenchPart extends BenchPart {
	public final StreetLife streetLife;
	public final Street street;
	public float z;
	public float seatScreenY;
	public Range screenXRange;

	public StreetBenchPart(StreetLife streetLife, Street street, String path, float distance, int seatCount) {
		super(path, distance, seatCount);
		this.streetLife = streetLife;
		this.street = street;
	}

	public float getSeatX(BenchSeat seat) {
		int n = mySeats.length;
		// A single seat sits mid-range; otherwise index over n-1 spreads the seats end to end, so
		// 3 seats over 100..300 sit at 100, 200 and 300.
		float k = n == 1 ? 0.5f : (float) seat.index / (n - 1);
		return screenXRange.getStart2() + (screenXRange.getEnd2() - screenXRange.getStart2()) * k;
	}

	/**
	 * The location of a vacant seat, reserved for the man; null when there is none.
	 */
	public BenchLocation randomizeEntranceLocation(Man man) {
		BenchSeat seat = reserveVacantSeat(man);
		if (seat == null) return null;
		return new BenchLocation(this, seat, man);
	}
}
