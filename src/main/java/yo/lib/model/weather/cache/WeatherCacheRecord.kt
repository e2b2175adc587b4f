package yo.lib.model.weather.cache

import support.core.CrashReporter

import android.text.TextUtils


import org.json.JSONObject

import rs.lib.util.Utils

import app.core.AppException
import app.core.AppExceptionJson
import app.json.JsonUtil
import support.core.Logger
import s.a.i0.time.DateUtils

abstract class WeatherCacheRecord(var locationId: String, var requestId: String, providerId: String?) : Cloneable {

    @JvmField var stationId: String? = null
    /**
     * A null provider is stored as an empty-string marker, and getProviderId turns it back into
     * null. Callers therefore always see null rather than the marker.
     */
    protected var myProviderId: String = providerId ?: DEFAULT_PROVIDER_ID
    private var downloadTimeValue: String? = null
    private var successfulDownloadTime: String? = null
    @JvmField var expireAgeSec: Int = 0
    @JvmField var error: AppException? = null
    @JvmField var isWeatherLoaded: Boolean = false
    protected abstract fun doReadWeatherJson(json: JSONObject)
    abstract fun writeWeatherJson(json: JSONObject)
    protected abstract fun createCopy(): WeatherCacheRecord
    var sourceProviderId: String? = null
    @JvmField var isSavePending: Boolean = false

    val downloadTimeAsDate: Long
        get() = if (TextUtils.isEmpty(downloadTimeValue)) 0 else DateUtils.parseGmt(downloadTimeValue!!)


    private fun correctDownloadTime(time: String?): String? {
        val now = DateUtils.getGmt()
        val t = if (TextUtils.isEmpty(time)) 0L else DateUtils.parseGmt(time!!)
        // A time more than one second ahead of the clock is replaced by the current time. An empty
        // value, or one that parses to 0, is returned unchanged.
        if (t == 0L || t <= now + 1000) {
            // time OK
            return time
        }
        val corrected = DateUtils.formatGmt(now)
        Logger.logAssert("WeatherCacheRecord.correctDownloadTime(). Download time is in the future",
                "gmt=" + now
                + ", downloadTime=" + t
                + ", downloadTimeString=" + time
                + ", correctedTime=" + corrected
                + ", trace..."
                + "\n" + Utils.currentStackTrace())
        return corrected

    }

    private fun setDownloadTime(time: String?) {
        this.downloadTimeValue = correctDownloadTime(time)
    }

    fun setDownloadTime(time: Long) {
        this.setDownloadTime(downloadTimeToString(time))
    }

    val downloadTime: String?
        get() = this.downloadTimeValue


    fun getProviderId(): String? {
        return if (myProviderId == DEFAULT_PROVIDER_ID) null else myProviderId
    }

    fun setProviderId(providerId: String?) {
        myProviderId = providerId ?: DEFAULT_PROVIDER_ID
    }

    private val successfulDownloadTimeAsDate: Long
        get() = if (TextUtils.isEmpty(successfulDownloadTime)) 0 else DateUtils.parseGmt(successfulDownloadTime!!)


    private fun setSuccessfulDownloadTime(time: String?) {
        successfulDownloadTime = correctDownloadTime(time)
    }

    fun setSuccessfulDownloadTime(time: Long) {
        this.setSuccessfulDownloadTime(downloadTimeToString(time))
    }

    val nextDownloadGmt: Long
        get() {
            // With no successful download this returns 0. isUpdated then sees a current time past
            // it and reports that a download is due.
            val timeString = successfulDownloadTime ?: return 0
            return DateUtils.parseGmt(timeString) + nextDownloadIntervalSec * 1000
        }

    val nextDownloadIntervalSec: Long
        get() {
            if (expireAgeSec == -1) {
                return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
            }
            // An expireAgeSec of -1 means a fixed 30 minutes. Any other value gets 65 seconds
            // added, so 600 gives a 665-second interval.
            return expireAgeSec + HTTP_CACHE_CAP_SEC.toLong()
        }

    /**
     * Returns true while the next download is not due yet
     */
    fun isUpdated(): Boolean {
        val nextDownloadGmt = this.nextDownloadGmt
        if (DateUtils.isNaN(nextDownloadGmt)) {
            return false
        }
        val gmt = DateUtils.getGmt()
        return gmt <= nextDownloadGmt
    }

    val isExpired: Boolean
        get() {
            val gmt = DateUtils.getGmt()
            val downloadGmt = successfulDownloadTimeAsDate
            // A record that has never had a successful download always counts as expired.
            if (downloadGmt == 0L) {
                return true
            }
            val age: Long
            if (requestId == "current") {
                age = CURRENT_WEATHER_AGE_EXPIRED_MS
            } else if (requestId == "forecast") {
                age = FORECAST_WEATHER_AGE_EXPIRED_MS
            } else {
                throw IllegalStateException("Unexpected requestId=" + requestId)
            }
            // Age is measured from the successful download, not the last attempt. The limit is one
            // hour for current weather and eight hours for a forecast.
            return gmt - downloadGmt > age
        }

    public override fun clone(): Any {
        val record = createCopy()
        // Times are copied through the setters, so they are checked against the clock again at
        // copy time.
        record.setDownloadTime(downloadTime)
        record.setSuccessfulDownloadTime(successfulDownloadTime)
        record.expireAgeSec = expireAgeSec
        // The copy shares the same error instance.
        record.error = error
        record.stationId = stationId
        record.isWeatherLoaded = isWeatherLoaded
        return record
    }

    fun readJson(json: JSONObject) {
        locationId = JsonUtil.getStringOr(json, KEY_LOCATION_ID, DEFAULT_LOCATION_ID)
        requestId = JsonUtil.getStringOr(json, KEY_REQUEST_ID, DEFAULT_REQUEST_ID)
        val isCurrent = requestId == "current"
        val isForecast = requestId == "forecast"
        val isNowcasting = requestId == "nowcasting"
        val isOK = isCurrent || isForecast || isNowcasting
        Utils.assertTrue(isOK, "Ouch!")
        // On an unexpected requestId the remaining fields keep their previous values. locationId
        // and requestId have already been overwritten at this point.
        if (!isOK) {
            CrashReporter.report(KEY_REQUEST_ID, requestId)
            CrashReporter.report(IllegalStateException("unexpected requestId"))
            return
        }
        val weatherObject = JsonUtil.getValue(json, KEY_WEATHER) as JSONObject?
        isWeatherLoaded = weatherObject != null
        weatherObject?.let(::doReadWeatherJson)
        // Stored times go through the same future-time correction as freshly set ones.
        setSuccessfulDownloadTime(JsonUtil.getStringOr(json, KEY_SUCCESSFUL_DOWNLOAD_TIME, null))
        setDownloadTime(JsonUtil.getStringOr(json, KEY_DOWNLOAD_TIME, null))
        // A missing expireAgeSec reads as 0, which gives a 65-second interval rather than the
        // 30-minute default.
        expireAgeSec = JsonUtil.getIntOr(json, KEY_EXPIRE_AGE_SEC, 0)
        val errorObject = JsonUtil.getValue(json, KEY_ERROR) as JSONObject?
        if (errorObject != null) {
            error = AppExceptionJson.read(errorObject)
        }
        stationId = JsonUtil.getStringOr(json, KEY_STATION_ID, null)
    }

    private fun writeMeta(json: JSONObject) {
        JsonUtil.putString(json, KEY_LOCATION_ID, locationId)
        JsonUtil.putString(json, KEY_REQUEST_ID, requestId)
        JsonUtil.putString(json, KEY_SUCCESSFUL_DOWNLOAD_TIME, successfulDownloadTime)
        JsonUtil.putString(json, KEY_DOWNLOAD_TIME, downloadTime)
        JsonUtil.putInt(json, KEY_EXPIRE_AGE_SEC, expireAgeSec)
        val error = error
        if (error != null) {
            val errorObject = JSONObject()
            AppExceptionJson.write(error, errorObject)
            JsonUtil.putObject(json, KEY_ERROR, errorObject)
        }
        JsonUtil.putString(json, KEY_STATION_ID, stationId)
    }

    fun readWeatherJson(json: JSONObject) {
        doReadWeatherJson(json)
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        writeJson(json)
        return json
    }

    fun writeJson(json: JSONObject) {
        if (isWeatherLoaded) {
            val weatherObject = JSONObject()
            writeWeatherJson(weatherObject)
            JsonUtil.putObject(json, KEY_WEATHER, weatherObject)
        }
        writeMeta(json)
    }

    interface Callback {
        fun run(record: WeatherCacheRecord?)
    }

    companion object {

        private const val KEY_REQUEST_ID = "requestId"
        private const val KEY_LOCATION_ID = "locationId"
        private const val KEY_DOWNLOAD_TIME = "downloadTime"
        private const val KEY_EXPIRE_AGE_SEC = "expireAgeSec"
        private const val KEY_ERROR = "error"
        private const val KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime"
        protected const val KEY_WEATHER = "weatherModel"
        private const val KEY_STATION_ID = "stationId"
        private const val DEFAULT_REQUEST_ID = ""
        private const val DEFAULT_LOCATION_ID = ""
        private const val DEFAULT_PROVIDER_ID = ""
        private const val DEFAULT_DOWNLOAD_INTERVAL_SEC = 30 * 60
        private const val HTTP_CACHE_CAP_SEC = 65
        private const val FORECAST_WEATHER_AGE_EXPIRED_MS = 8 * 60 * 60 * 1000L
        private const val CURRENT_WEATHER_AGE_EXPIRED_MS = 60 * 60 * 1000L

        /**
         * Returns null for a null record instead of throwing.
         */
        fun clone(record: WeatherCacheRecord?): WeatherCacheRecord? {
            return if (record == null) null else record.clone() as WeatherCacheRecord
        }

        @JvmStatic
        fun downloadTimeToString(time: Long): String {
            return DateUtils.formatGmt(time)
        }
    }


}
