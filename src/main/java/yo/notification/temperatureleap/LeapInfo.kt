/*
 * Pairs a forecast temperature with the one it is compared to; for temp 5 and prevTemp 12, delta
 * is 7.
 */
package yo.notification.temperatureleap

import kotlin.math.abs

/**
 * A forecast temperature at time (GMT) and the temperature 24 hours earlier it is compared with.
 */
class LeapInfo(val time: Long, val temp: Float, val prevTime: Long, val prevTemp: Float) {
    /** The absolute change between the two temperatures. */
    val delta: Float
        get() = abs(temp - prevTemp)

    /**
     * temperature and baseTemperature are read-only aliases of temp and prevTemp.
     */
    val temperature: Float
        get() = temp

    val baseTemperature: Float
        get() = prevTemp
}
