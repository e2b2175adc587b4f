/*
 * Holds one time span of weather and links spans through next into a chain. The copy constructor
 * copies the times, request id and update time, copies the weather's content, provider id and
 * link, and then calls apply() on it. The new interval points at the same next object as the
 * source, so the rest of the chain is shared and not duplicated.
 */
package yo.lib.model.location.weather

import s.a.i0.time.DateUtils
import yo.lib.model.weather.model.MomentWeather

/**
 * The weather from start to end (GMT milliseconds) of one forecast or nowcasting request; next is
 * the interval that follows.
 */
class WeatherInterval() {
    var start: Long = 0
    var end: Long = 0
    val weather = MomentWeather()
    var next: WeatherInterval? = null
    var requestId: String? = null
    var updateTime: Long = 0

    constructor(source: WeatherInterval) : this() {
        start = source.start
        end = source.end
        weather.setContent(source.weather)
        weather.providerId = source.weather.providerId
        weather.link = source.weather.link
        // apply() runs after content, provider id and link are all set, so it works on the fully
        // copied weather.
        weather.apply()
        next = source.next
        requestId = source.requestId
        updateTime = source.updateTime
    }

    fun toStringShallow(): String {
        // Leaves out the weather and next, so the text stays on one line.
        return "start=" + DateUtils.formatGmt(start) + ", end=" + DateUtils.formatGmt(end) + ", request=" + requestId
    }

    override fun toString(): String {
        return toStringShallow() + "\n" + weather
    }
}
