package app.core;

// Makes a predictable pseudo random generator.

public class RandomGenerator {
	/**
	 * Seeds are integers in the range 0..2^31. As a float, 2^31 is stored exactly.
	 */
	static public float maxSeed = 2147483648L;
	private double seed; // a double holds seed * 16807 (below 2^46) exactly

	public RandomGenerator(float seed) {
		setSeed(seed);
	}

	/***
	 * Computes next seed
	 */
	private double nextSeed() {
		// The multiplicative Lehmer step with multiplier 16807 modulo 2^31, exact in double.
		this.seed = (this.seed * 16807d) % 2147483648d;
		return this.seed;
	}

	/***
	 * Sets the seed to specific value
	 */
	public void setIntSeed(float seed) {
		if (seed < 0 || seed > maxSeed) {
			AppConfig.warning("RandomGenerator.setIntSeed(). Unexpected seed value. seed=" + seed + ", seed is assigned random value");
			seed = (float)Math.random();
		}
		// The added 1 keeps a seed of 0 from fixing the sequence at 0. An out-of-range seed is
		// replaced by Math.random(), a fraction in 0..1, so the stored value is then 1.x.
		this.seed = (double) seed + 1d;
	}

	/***
	 * Sets the floating point seed (0 - 1 range)
	 * @param seed
	 */
	public void setSeed(float seed) {
		if (Float.isNaN(seed)) {
			seed = (float)Math.random();
		}
		if (seed < 0 || seed >= 1) {
			AppConfig.error("RandomGenerator.setSeed(). Unexpected seed value. seed=" + seed + ", seed instanceof assigned random value");
			seed = (float)Math.random();
		}

		// This maps 0..1 onto 0..2^31, e.g. 0.5 becomes 1073741824.
		float intSeed = (int)Math.floor(seed * maxSeed);
		this.setIntSeed(intSeed);
	}

	public float next() {
		// The top 24 of the 31 seed bits: exact as a float and always below 1, so
		// floor(ratio * size) is a valid index.
		return (float) ((long) this.nextSeed() >> 7) / 16777216f;
	}

	public float nextFloat() {
		return this.next();
	}
}
