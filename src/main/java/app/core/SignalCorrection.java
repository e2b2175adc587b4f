package app.core;

import app.signal.Signal;

public class SignalCorrection {
	public Signal store = new Signal();

	/**
	 * When set (not NaN), it is used instead of the offset based correction.
	 */
	private float fixedGain = Float.NaN;

	private float offset = 0;
	private float slope = 0;
	private float scale = 0;
	private boolean active = true;
	private boolean enabled = true;

	/**
	 * Derives the offset and the slope from the given values.
	 * 
	 * @param min
	 * @param at_min_max
	 * @param at_max_min
	 * @param max
	 */
	public void calibrate(float min, float at_min_max, float at_max_min, float max) {
		// Only the offset and slope are set here; fixedGain, scale and the enabled/active flags
		// keep their values. A zero divisor or a zero denominator in the height step gives
		// Infinity or NaN rather than an exception.
		float tmp = at_min_max * min;
		float dividend2 = (at_min_max * max * (at_max_min - min));
		float divisor = (max * at_max_min) - tmp;
		float tmp2 = (dividend2 / divisor);
		float height = tmp / (at_min_max - tmp2);
		new SignalCorrection();
		this.slope = height;
		this.offset = tmp2;
	}

	/**
	 * Correct the actual value.
	 * 
	 * With a fixed gain:
	 * corrected = value / fixedGain
	 */
	public float correctInverse(float value, float ratio) {
		if (!this.enabled) {
			return value;
		}
		float corrected;
		float absolute;
		if (Float.isNaN(this.fixedGain)) {
			if (Float.isNaN(this.offset)) {
				return value;
			}
			// absolute is the share of ratio lying above offset, e.g. ratio 4, offset 3 gives
			// 0.25. The division yields Infinity or NaN when ratio is 0, since this path has no
			// zero guard.
			absolute = (ratio - this.offset) / ratio;
			corrected = value - this.slope * absolute;
			// When ratio equals offset, absolute is 0 and the value passes through unchanged. A
			// zero offset makes absolute 1 and divides by zero.
			corrected = corrected / (1 - absolute);
		} else {
			corrected = value / this.fixedGain;
		}
		return corrected;
	}

	/**
	 * Correct the actual value: value * offset / ratio, or value * fixedGain when the gain is fixed.
	 * 
	 * @param value
	 * @param ratio
	 */
	public float correctForward(float value, float ratio) {
		// This method checks active, not enabled, so setEnabled(false) leaves it working.
		if (!this.active) return value;
		if (!Float.isNaN(this.fixedGain)) return value * this.fixedGain;

		if (Float.isNaN(this.offset)) return value;

		// Example: value 10, offset 2, ratio 4 gives 5. With ratio 0 the result is Infinity or
		// NaN.
		return value * this.offset / ratio;
	}

	/**
	 * Correct the actual value.
	 */
	public float correctLinear(float value, float ratio) {
		if (!this.enabled) return value;
		if (!Float.isNaN(this.fixedGain)) return value * this.fixedGain;

		// This guard keeps the division below from running with a zero ratio.
		if (ratio == 0) return value;

		if (Float.isNaN(this.offset)) return value;

		// This blends value toward slope by (ratio - offset) / ratio, e.g. value 10, slope 20,
		// offset 3, ratio 4 gives 12.5.
		return value + (this.slope - value) * (ratio - this.offset) / ratio;
	}



	public void setOffsetFromRatio(int valueReal, int valueAdc, float aLen) {
		// The multiplication is done in float, so valueAdc 0 gives Infinity or NaN instead of an
		// ArithmeticException.
		this.setOffset(valueReal * aLen / valueAdc);
	}

	public float correctRatio(float value, float ratio) {
		if (!this.active) return value;
		float res;
		if (!Float.isNaN(fixedGain)) {
			res = value / this.fixedGain;
		} else {
			if (Float.isNaN(this.offset)) return value;
			// This is the inverse of correctForward, e.g. 5 * 4 / 2 gives back 10. An offset of 0
			// yields Infinity or NaN.
			res = value * ratio / this.offset;
		}
		return res;
	}

	public void setOffset(float offset) {
		this.offset = offset;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void reset() {
	}

	public float getScale() {
		return this.scale;
	}

	public float scaleFor(float max) {
		if (!Float.isNaN(this.fixedGain)) return this.fixedGain;
		// A zero scale or zero max means no scaling, so 1 is returned rather than dividing by
		// zero.
		if (this.scale == 0 || max == 0) return 1;
		return this.scale / max;
	}

	public float solveFor(float y) {
		// A slope of 0 makes y / slope Infinity or NaN.
		return this.offset / (1 - y / this.slope);
	}

	public void setEnabled(boolean flag) {
		this.enabled = flag;
	}

	public void setActive(boolean value) {
		this.active = value;
	}

	/**
	 * The inverse of solveFor: the value y whose solution is z.
	 */
	public float solveInverse(float z) {
		return this.slope * (1 - this.offset / z);
	}
}
