/*
 * Holds the cached current weather for one location and request as a single MomentWeather
 * snapshot, filled by doReadWeatherJson and written back with writeWeatherJson. createCopy gives
 * the copy its own clone of the snapshot, so later reads into one record do not change the other.
 */
package yo.lib.model.weather.cache

import support.core.CrashReporter


import org.json.JSONObject

import app.json.JsonUtil

import yo.lib.model.weather.model.MomentWeather

class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) : WeatherCacheRecord(locationId, requestId, providerId) {

    @JvmField
    var weather = MomentWeather()

    override fun createCopy(): WeatherCacheRecord {
        val result = CurrentWeatherRecord(locationId, requestId, getProviderId())
        result.weather = weather.clone() as MomentWeather
        return result
    }

    /**
     * A null input returns at once, leaving the weather, sourceProviderId and isWeatherLoaded as
     * they were. JSON that carries an "intervals" object is reported to CrashReporter with the
     * request id and the raw JSON, but it is still read as current weather rather than rejected.
     */
    override fun doReadWeatherJson(input: JSONObject?) {
        if (input == null) {
            return
        }
        if (JsonUtil.getObjectOrNull(input, "intervals") != null) {
            CrashReporter.report("requestId", requestId)
            CrashReporter.report("jsonWeather", JsonUtil.toStr(input))
            CrashReporter.report(IllegalStateException("Current weather includes intervals"))
        }
        sourceProviderId = JsonUtil.getString(JsonUtil.getObjectOrNull(input, "provider"), "id")
        weather.readJson(input)
        isWeatherLoaded = true
    }

    override fun writeWeatherJson(output: JSONObject?) {
        weather.writeJson(output)
    }

    fun getUpdateTime(): Long {
        return weather.updateTime.value
    }

    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId + ", have = " + weather.have
    }


}
