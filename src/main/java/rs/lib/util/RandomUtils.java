/*
 * Produces random or seeded values: floats, ints, array indexes, a time-of-day seed and weighted
 * choices. Most methods go through interpolate, which maps a seed in [0, 1] onto a range, and
 * passing Float.NaN as the seed means Math.random() is used instead. Integer variants floor the
 * interpolation over min to max + 1 so both ends can be drawn. Weighted selection walks the
 * weights cumulatively, and the picking variant returns what the chosen item's producer computes.
 */
package rs.lib.util;

import java.util.List;

import app.core.AppConfig;
import app.core.IntRange;
import app.core.Range;

public class RandomUtils {

	// Seed in [0, 1] derived from the minute of the day, quantized by period (in minutes).
	static public float getMinuteSeed(long timeMs, float period) {
		// The time of day is taken in UTC millis, converted to minutes, and divided by period
		// before flooring. With period 1, 12:00 gives floor(720) = 720, seed 0.5. Larger periods
		// are multiplied back by period, so the seed stays in [0, 1] in steps of period minutes.
		double minuteInDay = Math.floor((timeMs % (24 * 60 * 60 * 1000)) / (60 * 1000f) / period) * period;

		// Dividing by the 1440 minutes in a day gives a seed from 0 up to just under 1, while a
		// negative timeMs leaves a negative remainder, which the check below reports but still
		// returns.
		float seed = (float) (minuteInDay / (24 * 60f));
		if (seed < 0 || seed > 1) {
			AppConfig.logWarning("getMinuteIntervalSeed(), unexpected seed value, seed = " + seed);
		}

		return seed;
	}

	static public float randomFloat(float min, float max) {
		return interpolate(min, max, Float.NaN);
	}

	static public float randomFloatBetween(float min, float max) {
		return interpolate(min, max, Float.NaN);
	}

	static public int randomLongBetween(long min, long max) {
		return randomLongBetweenSeeded(min, max, Float.NaN);
	}

	/**
	 * Interpolating up to max + 1 and flooring makes max reachable: min 1, max 3, seed 0.99 gives
	 * 1 + 0.99 * 3 = 3.97, floored to 3.
	 */
	static public int randomLongBetweenSeeded(long min, long max, float seed) {
		return (int) Math.floor(interpolate(min, max + 1, seed));
	}

	static public String pickRandomStringValue(String[] a) {
		return a[randomIndexOfObjects(a)];
	}

	static public Object pickRandomObject(Object[] a) {
		return a[randomIndexOfObjects(a)];
	}

	static public String pickRandomString(String[] a) {
		return a[randomIndexOfStrings(a)];
	}

	static public int pickRandomInt(int[] a) {
		return a[randomIndexOfInts(a)];
	}

	static public int randomIndexOfStrings(String[] a) {
		return (int)Math.floor(Math.random() * a.length);
	}

	/**
	 * A NaN seed is replaced by Math.random(), and any other seed is used as given, so seed 0
	 * gives min and seed 0.5 the midpoint.
	 */
	static public float interpolate(float min, float max, float seed) {
		if (Float.isNaN(seed)) {
			seed = (float) Math.random();
		}
		return min + seed * (max - min);
	}

	public static float randomFloatInRange(Range range) {
		return randomFloatInRangeSeeded(range, Float.NaN);
	}

	public static float randomFloatInRangeSeeded(Range range, float seed) {
		return (float) range.getStart2() + interpolate(0, 1, seed) * ((float) range.getEnd2() - (float) range.getStart2());
	}

	static public long randomLongInRange(Range range) {
		return randomLongBetween((long) range.getStart2(), (long) range.getEnd2());
	}

	static public int randomInt(int min, int max) {
		return randomIntSeeded(min, max, Float.NaN);
	}

	static public int randomIntSeeded(int min, int max, float seed) {
		return (int) Math.floor(interpolate(min, max + 1, seed));
	}

	static public int randomIntInRange(IntRange range) {
		return randomLongBetween(range.start, range.end);
	}

	public static int randomIndexOfInts(int[] a) {
		return (int)Math.floor(Math.random() * a.length);
	}

	static public int randomIndexOfObjects(Object[] a) {
		return (int)Math.floor(Math.random() * a.length);
	}

	static public int weightedIndex(float[] array) {
		return weightedIndexSeeded(array, Float.NaN);
	}

	/**
	 * The second argument is the precomputed total of the weights, and NaN makes the method sum
	 * them here. A point r in [0, sum) is drawn and weights are subtracted until r reaches zero:
	 * weights [1, 3] with r = 2.5 leave 1.5 after index 0 and -1.5 after index 1, so index 1 is
	 * returned.
	 */
	static public int weightedIndexSeeded(float[] array, float sum) {
		if (Float.isNaN(sum)) {
			sum = 0;
			for (float a: array) {
				sum += a;
			}
		}
		float r = (float) (Math.random() * sum);
		int n = array.length;
		int i = 0;
		while(i < n) {
			float a = array[i];
			r -= a;
			if (r <= 0) {
				break;
			}
			i++;
		}

		// When r is still above zero after every weight, for example from float rounding or a
		// passed sum above the real total, the last index is returned; an empty array yields -1.
		if (i == n)
			i--;

		return i;
	}

	static public Object weightedPick(List<WeightedItem> array) {
		return weightedPickSeeded(array, Float.NaN);
	}

	/**
	 * Same walk as weightedIndexSeeded, but the chosen item's producer is run and its result
	 * returned; log records each step for the exception thrown when no item is reached, as with an
	 * empty list.
	 */
	static public Object weightedPickSeeded(List<WeightedItem> array, float sum) {

		if (Float.isNaN(sum)) {
			sum = 0;
			for (int i = 0, l = array.size(); i < l; i++) {
				WeightedItem a = array.get(i);
				sum += a.weight;
			}
		}
		float r = (float) (Math.random() * sum);
		int n = array.size();
		int i;
		String log = "";
		for (i = 0; i < n; i++) {
			WeightedItem a = array.get(i);
			r -= a.weight;
			log += i + ", probabilityCode=" + a + ", r=" + r + "\n";
			if (r <= 0) {
				return a.producer.run();
			}
		}

		throw new IllegalThreadStateException("sum=" + sum + ", r=" + r + ", a.size()=" + array.size() + ", log...\n" + log);
	}

}
