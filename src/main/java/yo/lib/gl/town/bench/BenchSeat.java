/*
 * A plain holder linking a seat to its bench and index; whoever sets man claims the seat.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

/**
 * A seat of a bench, at screen x; the man sitting on it or on his way to it (null: vacant).
 */
public class BenchSeat {
	public final BenchPart bench;
	public final int index;
	public float x;
	public Man man;

	public BenchSeat(BenchPart bench, int index) {
		this.bench = bench;
		this.index = index;
	}

	public boolean isVacant() {
		return man == null;
	}
}
