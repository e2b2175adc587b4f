/*
 * Loads weather for one WeatherRequest as a task, using the cache or a single shared load where it
 * can. On start it either joins a matching task that WeatherManager already knows and mirrors its
 * progress and outcome, or registers itself with the manager and reads the cache record first. A
 * fresh, error-free record, or one downloaded within request.downloadDelay, finishes the task at
 * once unless ignoreLocalCache is set. Otherwise, if a network is available, a WeatherDownloadTask
 * is started, its result goes to the cache, and its error or success ends this task. An optional
 * timeout turns a stall into an error, and doFinish removes the subscriptions, the timer and the
 * manager registration.
 */
package yo.lib.model.weather

import support.core.CrashReporter

import com.crashlytics.android.Crashlytics
import org.json.JSONException
import org.json.JSONObject
import app.core.AppConfig
import app.core.AppException
import app.core.RsSystemContext
import app.json.JsonUtil
import app.i18n.LocaleManager
import support.core.DebugFlags
import support.core.Logger
import app.event.Event
import app.event.Listener
import task.Task2
import task.TaskEvent
import s.a.i0.time.DateUtils
import s.a.i0.time.IdleTimer
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask

class WeatherLoadTask(val request: WeatherRequest) : Task2() {
    /**
     * Set only when doStart found an equivalent task. While it is set, this task loads nothing
     * itself and never reports its finish to WeatherManager, because in that branch it never
     * called handleWeatherTaskLaunch.
     */
    private var myPendingTask: WeatherLoadTask? = null
    private var myTimeoutTimer: IdleTimer? = null
    /**
     * Readable by callers while the download runs; doFinish detaches from it, cancels it if
     * unfinished and resets it to null.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set
    /**
     * Zero means no timeout timer is started.
     */
    private var myTimeoutMs: Long = 0

    private val onCacheRecordLoadFinish = Task2.FinishCallback { event ->
        if (this.isCancelled) {
            return@FinishCallback
        }
        val task = event.task as WeatherCacheRecordLoadTask
        val record = task.record
        onCacheRecordReady(record)
    }

    private val onPendingLoadProgress = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as TaskEvent
            progress(e.units, e.totalUnits)
        }
    }

    /**
     * Mirrors the pending task: if it was cancelled, this task is cancelled too when still
     * running; its error becomes this task's error; otherwise this task is done.
     */
    private val onPendingLoadFinish = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            val task = myPendingTask
            if (task!!.isCancelled) {
                if (this@WeatherLoadTask.isRunning) {
                    cancel()
                }
                return
            }
            if (task.error != null) {
                errorFinish(task.error!!)
            } else {
                done()
            }
        }
    }

    private val onWeatherDownloadProgress = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            if (this@WeatherLoadTask.isCancelled) {
                return
            }
            val e = event as TaskEvent
            progress(e.units, e.totalUnits)
        }
    }

    /**
     * Task finished and the error can be null
     */
    private val onWeatherDownloadFinish = object : Listener<Event> {
        // checkWeather runs first and, with the debug flag on, may throw for unexpected values.
        // The download is handed to the cache whether it succeeded or not. An error ends this task
        // before the cancellation check, while a success is dropped if this task was cancelled
        // meanwhile.
        override fun onEvent(event: Event?) {
            val task = (event as TaskEvent).task as WeatherDownloadTask
            this@WeatherLoadTask.checkWeather(task)
            val weatherManager = WeatherManager.geti()
            weatherManager.getCache().afterWeatherDownload(task)
            val error = task.error
            AppConfig.info("WeatherLoadTask.onWeatherDownloadFinish(), success=" + task.isSuccess + ", url=" + task.url)

            if (error != null) {
                errorFinish(error)
                return
            }

            if (this@WeatherLoadTask.isCancelled) return
            done()
        }
    }

    private val onTimeout = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            AppConfig.info("WeatherLoadTask.onTimeout()")
            // A tick that arrives when this task is no longer running is ignored.
            if (!this@WeatherLoadTask.isRunning) return
            val error = AppException("error", LocaleManager.translate("Update error"))
            error.setDetails("Timeout expired, ms=" + myTimeoutMs)
            errorFinish(error)
        }
    }

    init {
        threadController = RsSystemContext.getInstance().dispatcher
        this.name = "WeatherLoadTask, request=" + request.requestId
        this.myLabel = LocaleManager.translate("Updating weather")
        // A missing clientItem is only reported, and construction still completes.
        if (request.clientItem == null) {
            CrashReporter.report("request", "" + request.toString())
            CrashReporter.report(IllegalStateException("clientItem missing"))
        }
    }

    private fun checkWeather(task: WeatherDownloadTask) {
        var json: JSONObject? = task.json
        val url = task.url
        // Validation only: nothing is checked unless crashlytics is enabled in DebugFlags, and
        // only responses whose request id is "forecast" are examined.
        if (!DebugFlags.crashlyticsEnabled) return
        val providerId = task.request.requestId
        if ("forecast" == providerId) {
            json = JsonUtil.getObject(json, "weather", false)
            json = JsonUtil.getObject(json, "intervals", false)
            // If the interval array comes back null, the check ends quietly.
            val byIndexArray = JsonUtil.getOrCreateArray(json, "interval", false) ?: return
            val length = byIndexArray.length()
            for (i in 0 until length) {
                val o: JSONObject
                // Only a JSONException from reading the entry is caught; it is logged and ends the
                // whole check.
                try {
                    o = byIndexArray.get(i) as JSONObject
                } catch (t: JSONException) {
                    AppConfig.logException(t)
                    return
                }

                var sky = JsonUtil.getObject(o, "sky/clouds", false)
                var value = JsonUtil.getString(sky, "value")
                // A clouds value outside the five listed throws with the url attached. For
                // example, "rain" throws, while a missing value passes.
                if (value != null && value != "clear" && value != "fair" && value != "partlyCloudy" && value != "mostlyCloudy" && value != "overcast") throw RuntimeException("unexpected cloud value, value=\"" + value + "\"" + "\n" + "url=" + url)

                sky = JsonUtil.getObject(o, "sky/precipitation", false)
                // Precipitation is optional, so intensity is checked against its four allowed
                // values only when that object exists.
                if (sky != null) {
                    value = JsonUtil.getString(sky, "intensity")
                    if (value != null && value != "unknown" && value != "heavy" && value != "regular" && value != "light") throw RuntimeException("unexpected intensity value, value=\"" + value + "\"" + "\n" + "url=" + url)
                }
            }
        }
    }

    private fun downloadWeather() {
        log("downloadWeather:")

        // The timeout covers only the download in this path; the cache read before it is not
        // timed.
        if (myTimeoutMs != 0L) startTimeoutTimer()

        val task = WeatherDownloadTask(request)
        // Chains this task's construction stack as the cause of the child's, so a report from the
        // download also shows where this load was created.
        task.constructionStack!!.initCause(constructionStack)
        task.name = "WeatherDownloadTask from WeatherLoadTask, requestId=" + request.requestId

        task.onProgressSignal.add(onWeatherDownloadProgress)
        task.onFinishSignal.add(onWeatherDownloadFinish)

        // Stored before start so that doFinish can always find the download to detach from it.
        downloadTask = task

        task.start()
    }

    private fun onCacheRecordReady(record: WeatherCacheRecord?) {

        // A null record skips straight to the network check.
        if (record != null) {

            var updated = record.isUpdated()

            // Example: the record is not updated, downloadTime is T and downloadDelay is 60000. At
            // T+30000, now < T+60000, so the record counts as updated. At T+70000 a download
            // follows.
            if (!updated && request.downloadDelay != 0L) {
                val time = record.downloadTimeAsDate
                if (!DateUtils.isUnset(time) && DateUtils.now() < time + request.downloadDelay) {
                    updated = true
                    AppConfig.info("WeatherLoadTask, updated is true because of downloadDelay")
                }
            }

            // An error on the record, or ignoreLocalCache, forces a download even when the record
            // is fresh.
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }

        // Connectivity is checked only when a download is needed, so a fresh cache still completes
        // offline.
        if (!RsSystemContext.getInstance().isNetworkAvailable) {
            val exception = AppException("noConnection", "No connection")
            errorFinish(exception)
            return
        }


        Logger.logInfo(
                "WeatherLoadTask before downloadWeather()"
                        + ", ignoreLocalCache=" + request.ignoreLocalCache
                        + ", record=" + record
                        + ", error=" + record?.error
                        + ", record.nextUpdateTime=" + DateUtils.toGmtString(record?.nextDownloadGmt ?: 0L)
                        + ", gmtNow=" + DateUtils.toGmtString(DateUtils.now()))

        downloadWeather()
    }

    private fun startTimeoutTimer(): Unit {
        // Callers check myTimeoutMs first, so zero here throws.
        if (myTimeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")
        // The timer is created once and reused. doFinish stops it and clears the field.
        if (myTimeoutTimer == null) myTimeoutTimer = IdleTimer(myTimeoutMs, 1)
        val timer = myTimeoutTimer!!
        timer.getTickSignal().add(onTimeout)
        timer.start()
    }

    /**
     * Zero disables the timeout. The value is read when the timer starts, in doStart's pending
     * branch or in downloadWeather, so it must be set before those run.
     */
    fun setTimeoutMs(value: Long): Unit {
        myTimeoutMs = value
    }

    override fun doStart() {
        log("doStart: %s", request)
        // Asserts the UI thread before the WeatherManager lookup and registration below.
        RsSystemContext.getInstance().assertUiThread()

        val manager = WeatherManager.geti()
        // A task matches on location, request and provider ids; joining it avoids a second load
        // for the same data.
        val pendingTask = manager.findWeatherTask(request.locationId, request.requestId, request.providerId)
        if (pendingTask != null) {
            if (myTimeoutMs != 0L) startTimeoutTimer()
            myPendingTask = pendingTask
            pendingTask.onProgressSignal.add(onPendingLoadProgress)
            pendingTask.onFinishSignal.add(onPendingLoadFinish)
            return
        }
        // Only a task that does its own load registers with the manager, and doFinish reports its
        // end through handleWeatherTaskFinish.
        manager.handleWeatherTaskLaunch(this)

        val recordLoadTask = WeatherCacheRecordLoadTask(request)
        recordLoadTask.onFinishCallback = onCacheRecordLoadFinish
        recordLoadTask.start()
    }

    /**
     * Returns false only when ignoreLocalCache is off and the cache holds an updated, error-free
     * record. Unlike onCacheRecordReady, it does not apply downloadDelay.
     */
    override fun doNeed(): Boolean {
        if (request.ignoreLocalCache) return true
        val cache = WeatherManager.geti().getCache()
        val record = cache.getRecord(request, false)
        return !(record != null && record.isUpdated() && record.error == null)
    }

    /**
     * Undoes, in turn, the download subscriptions, the timeout timer, and either the pending-task
     * subscriptions or the manager registration.
     */
    protected override fun doFinish(e: TaskEvent) {
        log("doFinish")
        var task: Task2? = downloadTask
        if (task != null) {
            task.onProgressSignal.remove(onWeatherDownloadProgress)
            task.onFinishSignal.remove(onWeatherDownloadFinish)
            // A download still in flight is cancelled, so a timeout or cancel does not leave it
            // running.
            if (!task.isFinished) task.cancel()
        }

        val timeoutTimer = myTimeoutTimer
        if (timeoutTimer != null) {
            timeoutTimer.getTickSignal().remove(onTimeout)
            timeoutTimer.stop()
            myTimeoutTimer = null
        }

        task = myPendingTask
        // With no pending task, this instance registered itself in doStart, so it reports its
        // finish to the manager.
        if (task == null) {
            WeatherManager.geti().handleWeatherTaskFinish(e)
        } else {
            task.onProgressSignal.remove(onPendingLoadProgress)
            task.onFinishSignal.remove(onPendingLoadFinish)
            myPendingTask = null
        }

        downloadTask = null
    }

    override fun toString(): String {
        return "[WeatherLoadTask] " + request.toString() + ", uin=" + uin
    }

    companion object {
        private val DEFAULT_TIMEOUT = 0 * 1000L
    }
}
