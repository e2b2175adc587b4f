/*
 * Reads an interval's forecast temperature and turns a NaN value into null.
 */
package yo.notification.temperatureleap

import yo.lib.model.location.weather.WeatherInterval

object LeapTemperatureUtils {
    /** The interval's temperature, or null when the forecast has none. */
    @JvmStatic
    fun getTemperature(interval: WeatherInterval): Float? {
        val temperature = interval.weather.temperature
        // Because NaN is checked first, a returned value is never NaN.
        if (temperature.isNan) {
            return null
        }
        return temperature.value
    }
}
