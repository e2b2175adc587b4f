/*
 * Central weather coordinator that keeps the chosen current and forecast provider ids, tracks
 * weather load tasks while they run, and watches successful server downloads for repeats. Load
 * tasks enter the pool through handleWeatherTaskLaunch, which fires onNewTask, and leave it
 * through handleWeatherTaskFinish, which fires onWeatherTaskFinish unless the task was cancelled.
 * Provider setters mark state invalid and then call apply, so listeners get one onProviderChange
 * per real change. Download start checks a one-minute history of successful requests, and download
 * finish adds to or prunes that history. readJson and writeJson persist the provider choices and
 * the first-home providers.
 */
package yo.lib.model.weather

import support.core.CrashReporter

import android.os.Looper
import app.core.AppConfig
import app.core.RsSystemContext
import app.json.JsonUtil
import app.event.Event
import task.NewTaskEvent
import task.TaskEvent
import s.a.i0.time.DateUtils
import app.signal.EventDispatcher
import app.signal.Signal
import org.json.JSONObject
import rs.lib.util.UrlUtils
import yo.lib.model.weather.cache.WeatherCache
import java.util.HashMap

/**
 * Single shared instance, reached through instance or geti(), because the constructor is private;
 * many methods assert they run on the UI thread.
 */
class WeatherManager private constructor() : EventDispatcher() {
    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set
    /**
     * Null means the user has made no explicit choice, so resolveProviderId falls back to
     * first-home or built-in defaults.
     */
    private var myCurrentProviderId: String? = null
    private var myForecastProviderId: String? = null
    /**
     * Set by invalidate() and cleared by apply(), so several changes made before one apply() cause
     * only one onProviderChange dispatch.
     */
    private var myIsInvalid: Boolean = false
    @JvmField
    var firstHomeProviderIsDefault = true
    /**
     * Id of USA forecast provider.
     */
    private var myUsaForecastProviderId = "nws"
    /**
     * List of last successful weather requests to the server.
     * Used to detect duplicate requests to the server.
     */
    private val mySuccessfulServerRequestHistory = ArrayList<ServerRequestHistoryItem>()

    /**
     * Holds tasks from handleWeatherTaskLaunch until handleWeatherTaskFinish removes them;
     * isLoading is answered by searching this list.
     */
    private val myTaskPool = mutableListOf<WeatherLoadTask>()
    private var cache: WeatherCache? = null
    var onNewTask = Signal<Event>()
    @JvmField
    var onProviderChange = Signal<Event>()
    @JvmField
    var onWeatherTaskFinish = Signal<Event>()

    /**
     * url holds the address with the no-cache and citem parameters removed, so requests that
     * differ only in those values compare as equal.
     */
    class ServerRequestHistoryItem {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }

    init {
        cache = WeatherCache()
    }

    fun getUsaForecastProviderId(): String {
        RsSystemContext.getInstance().assertUiThread()
        return myUsaForecastProviderId
    }

    fun setUsaForecastProviderId(id: String) {
        RsSystemContext.getInstance().assertUiThread()
        if (myUsaForecastProviderId == id) {
            return
        }
        myUsaForecastProviderId = id
        invalidate()
        apply()
    }

    /**
     * Returns the first matching task, or null. A null providerId matches any provider, so
     * ("loc1", "current", null) finds a current-weather task for loc1 whatever its provider.
     */
    fun findWeatherTask(locationId: String, requestId: String, providerId: String?): WeatherLoadTask? {
        RsSystemContext.getInstance().assertUiThread()

        var result: WeatherLoadTask? = null
        for (i in myTaskPool.indices) {
            val task = myTaskPool[i]
            val request = task.request
            if (request.locationId != locationId) continue
            if (request.requestId != requestId) continue
            if (providerId != null && providerId != request.providerId) continue
            result = task
            break
        }
        return result
    }

    /**
     * Called when weather load task finished.
     */
    fun handleWeatherTaskFinish(e: TaskEvent) {
        RsSystemContext.getInstance().assertUiThread()

        val task = e.task as WeatherLoadTask
        val looper = Looper.getMainLooper()

        // Unlike assertUiThread, this check only logs an error and carries on.
        if (looper.thread !== Thread.currentThread()) {
            AppConfig.error("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread())
        }

        // remove from task pool
        val index = myTaskPool.indexOf(task)
        // A task missing from the pool only produces a warning; the finish is still handled below.
        if (index != -1) {
            myTaskPool.removeAt(index)
        } else {
            AppConfig.warn("WeatherManager.onWeatherTaskFinish(), index not found")
        }

        // Cancelled tasks leave the pool silently, but tasks that failed with an error are still
        // dispatched to listeners.
        if (task.isCancelled) {
            return
        }
        if (task.error != null) {
            AppConfig.log("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error)
        }

        onWeatherTaskFinish.dispatch(e)
    }

    /**
     * Check if the same request is not repeated during last seconds.
     */
    private fun checkDuplicateAutoDownload(url: String) {
        // citem is read before it is stripped, so a report can show it even though the comparison
        // ignores it.
        val citem = UrlUtils.getQueryParam(url, "citem")
        val cleanUrl = UrlUtils.removeQueryParam(UrlUtils.withoutNoCache(url), "citem")

        val now = DateUtils.now()
        val iterator = mySuccessfulServerRequestHistory.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Entries older than 60000 ms are pruned during the scan. With an entry stamped at 0,
            // a check at 61000 drops it, while a check at 30000 with the same clean url reports
            // it.
            if ((now - item.timestamp) > 60000) {
                iterator.remove()
                continue
            }
            // Urls containing "manual" are never reported. A report only sends keys and an
            // exception to CrashReporter; it does not stop the download.
            if (cleanUrl == item.url && cleanUrl.indexOf("manual") == -1) {
                CrashReporter.report("prev.timestamp", DateUtils.formatTime(item.timestamp))
                CrashReporter.report("prev.url", item.url)
                CrashReporter.report("prev.citem", item.citem)

                CrashReporter.report("url", cleanUrl)
                CrashReporter.report("citem", citem)
                CrashReporter.report("gmtNow", DateUtils.formatTime(now))

                CrashReporter.report(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
            }
        }
    }

    /**
     * Runs at download start, before handleWeatherDownloadTaskFinish records this request, so only
     * earlier successful requests are compared.
     */
    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        val url = task.url
        checkDuplicateAutoDownload(url)
    }

    /**
     * Records successful download requests so that duplicates can be detected.
     */
    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        if (task.isCancelled) {
            return
        }
        val url = task.url
        val citem = UrlUtils.getQueryParam(url, "citem")
        val cleanUrl = UrlUtils.removeQueryParam(UrlUtils.withoutNoCache(url), "citem")
        // Success appends a history entry. Failure with an error removes every entry for the same
        // clean url, so a retry after the failure is not reported. Cancelled tasks, and tasks with
        // neither outcome, leave the history unchanged.
        if (task.isSuccess) {
            val item = ServerRequestHistoryItem()
            item.timestamp = DateUtils.now()
            item.url = cleanUrl
            item.citem = citem
            AppConfig.log("WeatherManager, add successful server request\n" +
                    "gmt=" + DateUtils.formatTime(item.timestamp) + "\n" +
                    "url=" + cleanUrl + ", citem=" + citem)
            mySuccessfulServerRequestHistory.add(item)
        } else if (task.error != null) {
            // forget successful requests for this url when the task fails
            val iterator = mySuccessfulServerRequestHistory.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (cleanUrl == item.url) {
                    iterator.remove()
                }
            }
        }
    }

    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        RsSystemContext.getInstance().assertUiThread()

        // The task is added before dispatch so that listeners calling isLoading or findWeatherTask
        // already see it.
        myTaskPool.add(task)

        val e = NewTaskEvent(task)
        onNewTask.dispatch(e)
    }

    fun getCache(): WeatherCache {
        RsSystemContext.getInstance().assertUiThread()
        return cache!!
    }

    /**
     * Falls back to the default provider's name for the request. For example, ("forecast",
     * "unknown") finds no name, uses "yrno", and returns "met.no".
     */
    fun getProviderName(requestId: String, providerId: String?): String? {
        if (providerId != null) {
            val name = getProviderName(providerId)
            if (name != null) {
                return name
            }
        }
        return getProviderName(getDefaultProviderId(requestId))
    }

    /**
     * "nowcasting" always maps to the fixed Foreca nowcasting id, and any other unknown requestId
     * throws.
     */
    fun getProviderId(requestId: String): String? {
        RsSystemContext.getInstance().assertUiThread()

        if (requestId == "current") {
            return myCurrentProviderId
        }
        if (requestId == "forecast") {
            return myForecastProviderId
        }
        if (requestId == "nowcasting") {
            return FORECA_NOWCASTING_PROVIDER_ID
        }
        throw IllegalArgumentException("Unexpected requestId=" + requestId)
    }

    /**
     * An empty id is rejected, while null clears the choice. Only "current" and "forecast" can be
     * set. An unchanged id returns without invalidating, so no event fires.
     */
    fun setProviderId(requestId: String, id: String?) {
        if (id == "") throw IllegalArgumentException("id cannot be an empty String")
        RsSystemContext.getInstance().assertUiThread()

        if ("current" == requestId) {
            if (myCurrentProviderId == id) {
                return
            }
            myCurrentProviderId = id
        } else if ("forecast" == requestId) {
            if (myForecastProviderId == id) {
                return
            }
            myForecastProviderId = id
        } else {
            throw IllegalArgumentException("Unexpected requestId=" + requestId)
        }

        invalidate()
        apply()
    }

    /**
     * Every requestId other than "current" gets the forecast default, including "nowcasting".
     */
    fun getDefaultProviderId(requestId: String): String {
        var id = FORECAST_PROVIDER_DEFAULT
        if (requestId == "current") {
            id = CURRENT_PROVIDER_DEFAULT
        }
        return id
    }

    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean {
        RsSystemContext.getInstance().assertUiThread()

        return findWeatherTask(locationId, requestId, providerId) != null
    }

    /**
     * Returns true if client dictates the provider.
     */
    fun isClientDictatesProvider(requestId: String): Boolean {
        // getProviderId throws for an unknown requestId, so this method does too.
        var providerId = getProviderId(requestId)

        // The first-home provider counts only while firstHomeProviderIsDefault is true.
        if (providerId == null && firstHomeProviderIsDefault) {
            providerId = firstHomeWeatherProviders?.getProvider(requestId)
        }

        return providerId != null
    }

    fun resolveDefaultProviderId(requestId: String): String {
        var defaultProviderId: String?

        if (firstHomeProviderIsDefault) {
            defaultProviderId = firstHomeWeatherProviders?.getProvider(requestId)
            if (defaultProviderId != null) {
                return defaultProviderId
            }
        }

        defaultProviderId = getDefaultProviderId(requestId)
        return defaultProviderId
    }

    /**
     * Returns providerId by requestId.
     * If providerId is not defined, returns system default.
     */
    fun resolveProviderId(requestId: String): String {
        // Full order is the explicit id, then resolveDefaultProviderId, so the result is never
        // null.
        RsSystemContext.getInstance().assertUiThread()
        var id = getProviderId(requestId)
        if (id == null) {
            id = resolveDefaultProviderId(requestId)
        }
        return id
    }

    /**
     * Marks provider settings as changed.
     */
    fun invalidate() {
        myIsInvalid = true
    }

    /**
     * Apply settings that were set in the previous invalidate() calls.
     * Dispatches onProviderChange.
     */
    fun apply() {
        // Without a prior invalidate() this is a no-op; listeners receive a null event.
        if (!myIsInvalid) return
        myIsInvalid = false

        onProviderChange.dispatch(null)
    }

    /**
     * Empty strings become null, matching the null that setProviderId uses for "no choice".
     * Reading neither invalidates nor dispatches onProviderChange.
     */
    fun readJson(o: JSONObject?) {
        var providerId = JsonUtil.getString(o, "currentProviderId")
        if ("" == providerId) providerId = null
        myCurrentProviderId = providerId

        providerId = JsonUtil.getString(o, "forecastProviderId")
        if ("" == providerId) providerId = null
        myForecastProviderId = providerId

        // Replaces any existing first-home providers, built from the nested "firstHomeProviders"
        // object, which may be absent.
        firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonUtil.getObjectOrNull(o, "firstHomeProviders"))
    }

    fun writeJson(o: JSONObject?) {
        JsonUtil.putString(o, "currentProviderId", myCurrentProviderId)
        JsonUtil.putString(o, "forecastProviderId", myForecastProviderId)
        // Written under "firstHomeProviders" only when first-home providers exist.
        firstHomeWeatherProviders?.writeJson(JsonUtil.getObject(o, "firstHomeProviders", true))
    }

    fun createFirstHomeWeatherProviders(providerId: String?): FirstHomeWeatherProviders? {
        // Replaces any existing instance and invalidates, but does not apply, so onProviderChange
        // waits for the next apply().
        firstHomeWeatherProviders = FirstHomeWeatherProviders(this, providerId)
        invalidate()
        return firstHomeWeatherProviders
    }

    companion object {
        const val CURRENT_PROVIDER_DEFAULT = "metar"
        const val FORECAST_PROVIDER_DEFAULT = "yrno"
        private const val FORECA_NOWCASTING_PROVIDER_ID = "foreca-nowcasting"
        @JvmField
        val CURRENT_PROVIDERS = arrayOf("metar", "foreca-nowcasting", "foreca", "yrno", "owm")
        @JvmField
        val DEBUG_FORECAST_PROVIDERS = arrayOf("yrno", "foreca", "owm")
        @JvmField
        val FORECAST_PROVIDERS = arrayOf(FORECAST_PROVIDER_DEFAULT, "foreca", "owm")
        const val MAX_AGE = "maxAge"
        /**
         * Created on first access; geti() returns this same object.
         */
        val instance: WeatherManager by lazy { WeatherManager() }

        @JvmStatic
        fun geti(): WeatherManager {
            return instance
        }

        /**
         * Display names by provider id; an id not listed here yields null from getProviderName.
         */
        private val ourProviderIdToName by lazy {
            val result = HashMap<String, String>()
            result["metar"] = "METAR"
            result["yrno"] = "met.no"
            result["owm"] = "Open Weather Map"
            result["nws"] = "National Weather Service"
            result["foreca"] = "Foreca"
            result[FORECA_NOWCASTING_PROVIDER_ID] = "Nowcasting"

            result
        }
        /**
         * Providers that have different short and full names.
         */
        private val ourProviderIdToShortName by lazy {
            val result = HashMap<String, String>()
            result["owm"] = "OWM"
            result["nws"] = "NWS"

            result
        }

        @JvmStatic
        fun getProviderName(id: String): String? {
            return ourProviderIdToName[id]
        }

        @JvmStatic
        fun getShortProviderName(id: String): String? {
            // Falls back to the full name when no short name exists: "owm" gives "OWM", "metar"
            // gives "METAR", and an unknown id gives null.
            val result = ourProviderIdToShortName[id] ?: return getProviderName(id)

            return result
        }
    }

}
