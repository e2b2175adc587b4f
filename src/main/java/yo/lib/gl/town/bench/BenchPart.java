/*
 * Keeps a fixed array of seats made at construction and indexed from 0. Reserving a seat just sets
 * its man, which isVacant then reads.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.man.Man;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * A bench with its seats. People sit on it while it is dry and not freezing; a man reserves a
 * seat on his way to it.
 */
public class BenchPart extends LandscapePart {
	/**
	 * The chance of a seat being taken when the street fills, at full density.
	 */
	public float seatSaturateMaxChance = 0.5f;
	protected final BenchSeat[] mySeats;

	public BenchPart(String path, float distance, int seatCount) {
		super(path);
		setDistance(distance);
		mySeats = new BenchSeat[seatCount];
		for (int i = 0; i < seatCount; i++) mySeats[i] = new BenchSeat(this, i);
	}

	public int getSeatCount() {
		return mySeats.length;
	}

	public BenchSeat getSeat(int index) {
		return mySeats[index];
	}

	/**
	 * No one sits in rain or snow, or below -5 degrees felt.
	 */
	public boolean isGoodCondition() {
		MomentWeather weather = getStageModel().getWeather();
		Precipitation p = weather.sky.precipitation;
		float temp = weather.feelsLikeTemperature.safeValue;
		// The temperature check is negated so that a NaN value doesn't keep people off the bench.
		return !p.isRain() && !p.isSnow() && !p.isHail() && !(temp < -5);
	}

	public boolean haveVacantSeat() {
		for (BenchSeat seat : mySeats) {
			if (seat.isVacant()) return true;
		}
		return false;
	}

	/**
	 * Reserves the seat of the index for the man; null when it is taken.
	 */
	public BenchSeat reserveSeatForIndex(Man man, int index) {
		BenchSeat seat = mySeats[index];
		// An index out of range throws; a seat that is already taken is left as it is.
		if (!seat.isVacant()) return null;
		seat.man = man;
		return seat;
	}

	/**
	 * Reserves a random vacant seat for the man; null when none is vacant.
	 */
	public BenchSeat reserveVacantSeat(Man man) {
		// Starts at a random index and wraps, so each seat is tried once: with 3 seats and a start
		// of 2 the order is 2, 0, 1.
		int start = (int) (Math.random() * mySeats.length);
		for (int i = 0; i < mySeats.length; i++) {
			BenchSeat seat = reserveSeatForIndex(man, (start + i) % mySeats.length);
			if (seat != null) return seat;
		}
		return null;
	}

	public void releaseSeat(BenchSeat seat) {
		// Clears the seat whoever holds it.
		seat.man = null;
	}
}
