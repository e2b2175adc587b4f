/*
 * Decides from the stage model's local hour and weather whether the cafe serves and how full it
 * should be. It also picks chairs for guests out of its chair list, which callers fill.
 */
package yo.lib.gl.town.cafe;

import java.util.ArrayList;

import app.core.Range;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A street cafe: its chairs (in pairs at the tables), open from openHour to closeHour in dry
 * weather of at least 10 degrees felt, fullest at lunch and in the evening; a guest stays for a
 * time out of stayRange (ticker milliseconds).
 */
public class Cafe {
	public final ArrayList<CafeChairLocation> chairs = new ArrayList<>();
	public final Range stayRange = new Range(60000, 180000);
	public float openHour = 8;
	public float closeHour = 22;
	private final YoStageModel myStageModel;

	public Cafe(YoStageModel stageModel) {
		myStageModel = stageModel;
	}

	public boolean isOpen() {
		float hour = myStageModel.moment.getLocalRealHour();
		// Closing is exclusive: at closeHour itself the cafe is already closed.
		return hour >= openHour && hour < closeHour;
	}

	public boolean isGoodWeather() {
		MomentWeather weather = myStageModel.getWeather();
		// The comparison is negated so that a NaN temperature doesn't count as cold.
		return !weather.sky.precipitation.isPrecipitation() && !(weather.feelsLikeTemperature.safeValue < 10);
	}

	/**
	 * The share of the chairs taken now: 0 when closed, 0.3 most of the day, 0.8 at lunch (12 to
	 * 14) and in the evening (18 to 21).
	 */
	public float findCurrentExpectedDensity() {
		if (!isOpen()) return 0;
		float hour = myStageModel.moment.getLocalRealHour();
		if (hour >= 12 && hour < 14 || hour >= 18 && hour < 21) return 0.8f;
		return 0.3f;
	}

	public int getChairCount() {
		return chairs.size();
	}

	/**
	 * A random chair, a vacant one if vacant is true (null when none is).
	 */
	public CafeChairLocation randomiseChair(boolean vacant) {
		int n = chairs.size();
		// With no chairs the loop doesn't run and null comes back; with vacant false the chair at
		// the random start is returned.
		int start = (int) (Math.random() * n);
		for (int i = 0; i < n; i++) {
			CafeChairLocation chair = chairs.get((start + i) % n);
			if (!vacant || chair.isVacant()) return chair;
		}
		return null;
	}

	/**
	 * Two vacant chairs at one table (the chairs 2k and 2k+1), or two random vacant ones (null
	 * when fewer than two are vacant).
	 */
	public CafeChairLocation[] getChairPair() {
		// Table pairs are checked first; with an odd chair count the last chair is never part of a
		// pair.
		for (int i = 0; i + 1 < chairs.size(); i += 2) {
			if (chairs.get(i).isVacant() && chairs.get(i + 1).isVacant()) return new CafeChairLocation[]{chairs.get(i), chairs.get(i + 1)};
		}
		CafeChairLocation a = randomiseChair(true);
		if (a == null) return null;
		// a is reserved only so that the second pick can't be a again, then released, so neither
		// returned chair is left reserved.
		a.reserve();
		CafeChairLocation b = randomiseChair(true);
		a.release();
		if (b == null) return null;
		return new CafeChairLocation[]{a, b};
	}
}
