/*
 * A standing point for one seat, placed on the bench's street at the seat's x just in front of the
 * bench; entering it runs a ManBenchScript.
 */
package yo.lib.gl.town.bench;

import app.core.script.Script;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLocation;

/**
 * The place in front of a bench seat, held for the man who walks to it; there he sits down.
 */
public class BenchLocation extends StreetLocation {
	public final StreetBenchPart bench;
	public final BenchSeat seat;
	private final Man myMan;

	public BenchLocation(StreetBenchPart bench, BenchSeat seat, Man man) {
		this.bench = bench;
		this.seat = seat;
		myMan = man;
		road = bench.street;
		x = bench.getSeatX(seat);
		z = bench.z - 1;
	}

	@Override
	public Script createEnterScript(Man man) {
		return new ManBenchScript(bench, seat);
	}

	@Override
	public void reserve() {
		// reserve takes only a vacant seat, and release only clears a seat this man holds, so
		// neither takes over another man's seat.
		if (seat.isVacant()) seat.man = myMan;
	}

	@Override
	public void release() {
		if (seat.man == myMan) seat.man = null;
	}
}
