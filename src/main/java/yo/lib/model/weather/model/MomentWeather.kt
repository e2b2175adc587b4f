/*
 * Holds the weather for one moment: temperature, humidity, sky, wind, water, pressure, UV index
 * and visibility, plus provider, station, source, update time and an optional error. Feels-like
 * temperature, dew point and visibility are built on the same temperature, humidity, wind and sky
 * instances, so they read those objects directly. Mutators only call invalidate(); a later apply()
 * revalidates the derived parts and dispatches onChange once, so callers change values first and
 * call apply() after. readJson and writeJson move the data to and from a JSONObject, and
 * setContent copies another instance's values into this one's parts.
 */
package yo.lib.model.weather.model

import app.core.AppException
import app.core.AppExceptionJson
import app.json.JsonUtil
import app.signal.Signal
import s.a.i0.text.TextIndenter
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONObject
import yo.lib.model.weather.model.part.DewPoint
import yo.lib.model.weather.model.part.FeelsLikeTemperature
import yo.lib.model.weather.model.part.Pressure
import yo.lib.model.weather.model.part.SmartVisibility
import yo.lib.model.weather.model.part.Water
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.weather.model.part.WeatherSky
import yo.lib.model.weather.model.part.Wind
import yo.lib.model.yodata.YoDate
import yo.lib.model.yodata.YoInt
import yo.lib.model.yodata.YoNumber
import yo.lib.model.yodata.YoValue
import kotlin.math.roundToInt

@Serializable
class MomentWeather() : Cloneable {
    /**
     * readJson sets this from whether the JSON has any keys, and keeps it false when "error" is
     * the only key.
     */
    @JvmField
    @Transient
    var have: Boolean = false

    @JvmField
    @Transient
    var limited: Boolean = false

    @JvmField
    @Transient
    var link: WeatherLink? = null

    /**
     * Filled by readJson, setContent or setError, and written under "error" by writeJson only when
     * non-null.
     */
    @Transient
    private var myError: AppException? = null

    val error: AppException?
        get() = myError

    @Transient
    private var myExpired = false

    /**
     * Setting either value invalidates, so the next apply() dispatches onChange.
     */
    var isExpired: Boolean
        get() = myExpired
        set(value) {
            myExpired = value
            invalidate()
        }

    @Transient
    private var myLimited = false

    @JvmField
    @Transient
    var providerId: String? = null

    @Transient
    var stationId: String? = null

    /**
     * apply() dispatches null on it, and only when the weather was invalid.
     */
    @JvmField
    @Transient
    var onChange: Signal<*> = Signal<Any?>()

    /**
     * This instance is passed to feelsLikeTemperature and dewPoint below, so it must be declared
     * above them; property initializers run in order.
     */
    @JvmField
    var temperature: YoNumber = YoNumber()

    @JvmField
    @Transient
    var sky: WeatherSky = WeatherSky()

    @JvmField
    @Transient
    var wind: Wind = Wind()

    @JvmField
    @Transient
    var water: Water = Water()

    @JvmField
    var humidity: YoNumber = YoNumber()

    /**
     * Reads the temperature, humidity and wind declared above; JSON reading and writing touch only
     * its customValue.
     */
    @JvmField
    @Transient
    var feelsLikeTemperature: FeelsLikeTemperature = FeelsLikeTemperature(temperature, humidity, wind)

    /**
     * Not cleared by clear() or read from JSON; validate() calls its validate() so it follows
     * temperature and humidity.
     */
    @Transient
    var dewPoint: DewPoint = DewPoint(temperature, humidity)

    /**
     * Atmospheric pressure.
     */
    @JvmField
    @Transient
    var pressure: Pressure = Pressure()

    /**
     * Wraps sky; JSON, clear() and toString() use only its raw value.
     */
    @JvmField
    @Transient
    var visibility: SmartVisibility = SmartVisibility(sky)

    @JvmField
    @Transient
    var ultraVioletIndex: YoInt = YoInt()

    @Transient
    private var mySource: String? = null

    /**
     * Source of the weather; setting it invalidates the weather.
     */
    var source: String?
        get() = mySource
        set(value) {
            mySource = value
            invalidate()
        }

    @JvmField
    @Transient
    var updateTime: YoDate = YoDate()

    /**
     * isSubstituted depends on its source, and clone() gives the copy its own clone of it, unlike
     * the other parts.
     */
    @JvmField
    @Transient
    var originalWeather: MomentWeatherOriginal = MomentWeatherOriginal()

    /**
     * Starts true, so apply() on a fresh object dispatches nothing until something invalidates it.
     */
    @Transient
    private var myIsValid = true


    /**
     * Recomputes the derived values and marks the weather valid.
     */
    private fun validate() {
        myIsValid = true
        feelsLikeTemperature.validate()
        visibility.validate()
        dewPoint.validate()
    }

    /**
     * Example: after readJson(), the first apply() validates and dispatches onChange; a second
     * apply() returns at once with no signal.
     */
    fun apply() {
        if (myIsValid) return
        validate()
        // onChange is declared as Signal<*>, so it is cast to Signal<Any?> to allow dispatching
        // null.
        @Suppress("UNCHECKED_CAST")
        (onChange as Signal<Any?>).dispatch(null)
    }

    /**
     * Leaves dewPoint, link, providerId, stationId, the error and the expired flag as they are,
     * and does not dispatch; call apply() for listeners.
     */
    fun clear() {
        invalidate()
        temperature.clear()
        feelsLikeTemperature.clear()
        sky.clear()
        wind.clear()
        water.clear()
        humidity.clear()
        pressure.clear()
        visibility.raw.clear()
        ultraVioletIndex.clear()
        mySource = null
        updateTime.clear()
        have = false
        originalWeather.clear()
    }

    /**
     * The copy points at the same part objects, so changing dupe.temperature changes this one's
     * too; the copy gets its own new onChange signal.
     */
    public override fun clone(): Any {
        val dupe = MomentWeather()
        dupe.temperature = temperature
        dupe.feelsLikeTemperature = feelsLikeTemperature
        dupe.sky = sky
        dupe.wind = wind
        dupe.water = water
        dupe.humidity = humidity
        dupe.pressure = pressure
        dupe.dewPoint = dewPoint
        dupe.visibility = visibility
        dupe.ultraVioletIndex = ultraVioletIndex
        dupe.mySource = mySource
        dupe.updateTime = updateTime
        dupe.myError = myError
        dupe.providerId = providerId
        dupe.stationId = stationId
        dupe.link = link
        dupe.have = have
        dupe.myExpired = myExpired
        dupe.myLimited = myLimited
        dupe.myIsValid = myIsValid
        dupe.originalWeather = originalWeather.clone() as MomentWeatherOriginal
        return dupe
    }

    fun dispose() {}

    fun invalidate() {
        myIsValid = false
    }

    val isSubstituted: Boolean
        get() {
            return originalWeather.source != null
        }

    /**
     * Reads weather from JSON; null clears the weather.
     */
    fun readJson(o: JSONObject?) {
        // Invalidated first, so even null input makes the next apply() dispatch.
        invalidate()
        if (o == null) {
            clear()
            return
        }
        temperature.reflectJson(JsonUtil.getObjectOrNull(o, "temperature"))
        feelsLikeTemperature.customValue.reflectJson(JsonUtil.getObjectOrNull(o, "feelsLike"))
        sky.reflectJson(JsonUtil.getObjectOrNull(o, "sky"))
        wind.reflectJson(JsonUtil.getObjectOrNull(o, "wind"))
        water.reflectJson(JsonUtil.getObjectOrNull(o, "water"))
        humidity.reflectJson(JsonUtil.getObjectOrNull(o, "humidity"))
        pressure.reflectJson(JsonUtil.getObjectOrNull(o, "pressure"))
        visibility.raw.reflectJson(JsonUtil.getObjectOrNull(o, "visibility"))
        ultraVioletIndex.reflectJson(JsonUtil.getObjectOrNull(o, "ultraVioletIndex"))
        updateTime.reflectJson(JsonUtil.getObjectOrNull(o, "updateTime"))
        // Stays null when the JSON has no "link" object.
        link = JsonUtil.getObjectOrNull(o, "link")?.let { WeatherLink().apply { readJson(it) } }
        providerId = JsonUtil.getString(JsonUtil.getObjectOrNull(o, "provider"), "id")
        stationId = JsonUtil.getString(JsonUtil.getObjectOrNull(o, "station"), "id")
        // A null result from hasKeys counts as no weather.
        have = JsonUtil.hasKeys(o) ?: false
        val hasError = o.has("error")
        myError = null
        if (hasError) {
            have = false
            // Example: {"error":{...}} has one key, so the count stops at 1 and have stays false;
            // with "temperature" also present the second check reaches 2 and sets have.
            val errorBull = o.keys()
            var weatherProperties = 0
            // any key besides "error" means weather data is present
            while (errorBull.hasNext()) {
                if (++weatherProperties > 1) {
                    have = true
                    break
                }
                errorBull.next()
            }
            val error1 = JsonUtil.getObjectOrNull(o, "error")
            // The error object must carry "id"; otherwise a NullPointerException is thrown after
            // all data parts were already read.
            val id = JsonUtil.getString(error1, "id")
                ?: throw NullPointerException("id is null")
            val message = JsonUtil.getString(error1, "message")
            myError = AppException(id, message)
            return
        }
    }


    /**
     * Set incoming weather content over existing
     */
    fun setContent(weather: MomentWeather) {
        // Values are copied into this object's existing parts rather than replacing references, so
        // the derived parts keep reading the same instances; providerId, link, originalWeather and
        // the expired flag are not copied.
        invalidate()
        temperature.setNumber(weather.temperature)
        feelsLikeTemperature.setContent(weather.feelsLikeTemperature)
        sky.setContent(weather.sky)
        wind.setContent(weather.wind)
        water.setContent(weather.water)
        humidity.setNumber(weather.humidity)
        pressure.setContent(weather.pressure)
        // Visibility is cleared, given the new raw value, then validated at once, unlike the other
        // derived parts which wait for apply().
        visibility.clear()
        visibility.raw.set(weather.visibility.raw)
        visibility.validate()
        ultraVioletIndex.setNumber(weather.ultraVioletIndex)
        mySource = weather.source
        stationId = weather.stationId
        updateTime.setDate(weather.updateTime)
        have = weather.have
        val error = weather.error
        // A new AppException is built from the incoming error, not the same object.
        this.myError = if (error != null) AppException(error) else null
    }

    fun setError(e: AppException?) {
        // Stores a new AppException built from e rather than e itself, then invalidates.
        myError = AppException(e)
        invalidate()
    }

    /**
     * Lists only provided parts, one per line, with sky and wind indented under their heading;
     * starts with "no weather" when have is false and always ends with an empty line.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (!have) {
            sb.append("no weather")
            sb.append("\n")
        }
        if (temperature.isProvided) {
            sb.append("temperature: " + temperature.value.roundToInt())
            sb.append("\n")
        }
        if (feelsLikeTemperature.isProvided) {
            sb.append("feels like: " + feelsLikeTemperature.value.roundToInt())
            sb.append("\n")
        }
        if (sky.isProvided) {
            sb.append("sky:\n" + TextIndenter.INSTANCE.indent("" + sky.toString()))
            sb.append("\n")
        }
        if (wind.isProvided) {
            sb.append("wind:\n" + TextIndenter.INSTANCE.indent("" + wind.toString()))
            sb.append("\n")
        }
        if (water.isProvided) {
            sb.append("water: " + water)
            sb.append("\n")
        }
        if (humidity.isProvided) {
            sb.append("humidity: " + humidity)
            sb.append("\n")
        }
        if (pressure.isProvided) {
            sb.append("pressure: " + pressure)
            sb.append("\n")
        }
        if (dewPoint.isProvided) {
            sb.append("dew point: ").append(dewPoint)
            sb.append("\n")
        }
        if (visibility.raw.isProvided) {
            sb.append("visibility: ").append(visibility.raw)
            sb.append("\n")
        }
        if (ultraVioletIndex.isProvided) {
            sb.append("uv:").append(ultraVioletIndex)
            sb.append("\n")
        }
        if (error != null) {
            sb.append("error: ").append(error)
            sb.append("\n")
        }
        if (source != null) {
            sb.append("source: ").append(source)
            sb.append("\n")
        }
        if (updateTime.isProvided) {
            sb.append("update time:").append(updateTime)
            sb.append("\n")
        }
        sb.append("\n")
        return sb.toString()
    }

    /**
     * Serialize weather into JSON
     *
     * @param jo json object
     */
    fun writeJson(jo: JSONObject?) {
        // Link and error are written only when present; the other parts are always written, even
        // when not provided.
        link?.let {
            JsonUtil.putObject(jo, "link", it.toJson())
        }
        JsonUtil.putObject(jo, "sky", sky.toJson())
        JsonUtil.putObject(jo, "temperature", temperature.toJson())
        JsonUtil.putObject(jo, "feelsLike", feelsLikeTemperature.customValue.toJson())
        JsonUtil.putObject(jo, "wind", wind.toJson())
        JsonUtil.putObject(jo, "water", water.toJson())
        JsonUtil.putObject(jo, "humidity", humidity.toJson())
        JsonUtil.putObject(jo, "pressure", pressure.toJson())
        JsonUtil.putObject(jo, "visibility", visibility.raw.toJson())
        JsonUtil.putObject(jo, "ultraVioletIndex", ultraVioletIndex.toJson())
        JsonUtil.putObject(jo, "updateTime", updateTime.toJson())
        // readJson reads provider and station back from the "id" key inside these objects.
        JsonUtil.putObject(jo, "provider", YoValue(providerId, "id").toJson())
        JsonUtil.putObject(jo, "station", YoValue(stationId, "id").toJson())
        // AppExceptionJson fills a fresh object, which goes under "error", the key readJson
        // checks.
        myError?.let {
            val errorJson = JSONObject()
            AppExceptionJson.write(it, errorJson)
            JsonUtil.putObject(jo, "error", errorJson)
        }
    }

    companion object {
        /**
         * Mutable and held in the companion, so one value applies to every instance.
         */
        @JvmField
        var CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 0.5f

        /**
         * The default time to assume to change cloudiness from one value to another.
         */
        @JvmField
        var DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 0.5f
    }
}
