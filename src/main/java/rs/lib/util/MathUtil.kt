package rs.lib.util

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Math funcs.
 */
object MathUtil {
    @JvmField
    var format: DecimalFormat =
        NumberFormat.getNumberInstance(Locale.US) as DecimalFormat

    init {
        // The pattern keeps at most two decimals and drops trailing zeros, so 3.10 prints as
        // "3.1". Locale.US keeps the separator a dot on every device.
        format.applyPattern("0.##")
    }

    fun floatEquals(v1: Float, v2: Float): Boolean {
        // Two NaNs count as equal here, unlike plain ==, which is always false for NaN.
        if (v1.isNaN() && v2.isNaN()) {
            return true
        }
        if (v1.isNaN() != v2.isNaN()) {
            return false
        }
        return v1 == v2
    }

    @JvmStatic
    fun formatFloat(v: Float, prec: Int): String {
        if (prec == 0) {
            return "" + Math.round(v)
        }
        // Example: v = 3.14159, prec = 2 gives scale 100, round(314.159) = 314, then 314 / 100 =
        // 3.14.
        val scale = Math.pow(10.0, prec.toDouble()).toFloat()
        return "" + Math.round(v * scale) / scale
    }

    /**
     * Below max1 maps v from [min, max1] to [value1, value2], otherwise from [min2, max] back to [value2, value1].
     */
    @JvmStatic
    fun blend(v: Float, min: Float, max1: Float, min2: Float, max: Float, value1: Float, value2: Float): Float {
        return if (v < max1) {
            mapLinear(v, min, max1, value1, value2)
        } else mapLinear(v, min2, max, value2, value1)
    }

    @JvmStatic
    fun fraction(v: Float): Float {
        // toInt truncates toward zero, so the result keeps the sign of v: -1.25 gives -0.25.
        return v - v.toInt()
    }

    /**
     * Maps value from [min1, max1] to [min2, max], clamped to the ends of the target range.
     */
    @JvmStatic
    fun mapLinear(value: Float, min1: Float, max1: Float, min2: Float, max: Float): Float {
        // Comparing against min1 < max1 makes the clamp work for descending source ranges too.
        // Example: mapLinear(5, 0, 10, 100, 200) = 150.
        if (value < min1 == min1 < max1) {
            return min2
        }
        return if (value > max1 == min1 < max1) {
            max
        } else (value - min1) * (max - min2) / (max1 - min1) + min2
    }

    /**
     * @param min
     *            1st number, range minimum
     * @param max 2nd number, range maximum
     * @return true if "value" falls in the range created.
     */
    @JvmStatic
    fun isInWrappedRange(min: Float, max: Float, value: Float, reversed: Boolean): Boolean {
        var min = min
        var max = max
        if (reversed) {
            val swap = max
            max = min
            min = swap
        }
        // When min >= max the range wraps. With min 350 and max 10, both 355 and 5 are inside. The
        // ends are always excluded.
        return if (min < max) {
            value > min && value < max
        } else value > min || value < max
    }

    /**
     * v bent by the power: the power's root of its size, with its sign (8 at power 3 gives 2).
     */
    @JvmStatic
    fun curve(v: Float, power: Float): Float {
        return Math.signum(v) * Math.pow(Math.abs(v).toDouble(), 1.0 / power).toFloat()
    }
}
