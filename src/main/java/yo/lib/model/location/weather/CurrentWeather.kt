/*
 * Holds the current weather for one location, keeps it in step with the shared weather cache, and
 * tracks when it goes stale. Requests built by createRequest go to updateWeather, which starts a
 * CacheRecordTask. That task gets a record from WeatherCache, or first a transient record for a
 * geo location, and stores a clone. When it finishes, cacheRecordReady is posted to the location's
 * thread, where it fills weather, restarts the expiration timer and dispatches onChange. Tasks,
 * requests and WeatherManager listeners run on the dispatcher thread, while weather state is
 * checked against the location's thread controller.
 */
package yo.lib.model.location.weather

import support.core.CrashReporter


import org.json.JSONObject

import rs.lib.util.Utils

import app.core.AppConfig
import app.core.AppException
import app.core.RsSystemContext
import app.i18n.LocaleManager
import support.core.Task2 as RsRunnable
import app.event.Event
import app.event.Listener
import app.core.support.thread.ThreadController
import app.signal.DataEvent
import app.signal.Signal

import s.a.i0.time.DateUtils
import s.a.i0.time.IdleTimer

import task.NewTaskEvent
import task.Task2
import task.TaskEvent

import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.weather.model.part.WeatherLink

/**
 * Only the location is passed in; timer, updater and WeatherManager listeners are wired in the
 * init block near the end.
 */
class CurrentWeather(myLocation: Location) {
    /**
     * Copied into every request by createRequest and changed only through setDownloadDelay.
     */
    private var myDownloadDelay: Long = 0

    /**
     * Web site link for the current weather.
     */
    var weatherLink: WeatherLink? = WeatherLink()
        private set
    /**
     * Checked by handlers and posted runnables so that callbacks arriving after dispose change
     * nothing.
     */
    private var myIsDisposed: Boolean = false
    private val myLocation: Location
    /**
     * The location's thread controller; methods that read or write weather state call checkThread
     * on it.
     */
    internal val myThreadController: ThreadController

    // free this if weatherUpdateFinish event not received
    private var myWeatherUpdateTask: CacheRecordTask? = null
    /**
     * Flag indicates that weather expiration age is increased from default 3 hrs to 8 hrs.
     */
    @JvmField
    var presentationSafeExpirationAge: Boolean = false

    /**
     * Filled only by cacheRecordReady; updateTime and have() read from it.
     */
    @JvmField
    var weather = MomentWeather()

    private var myIsAutoUpdate: Boolean = false
    var lastResponseProviderId: String? = null
        private set
    /**
     * Each tick marks the weather expired through tickExpired; updateExpired resets it and sets
     * its delay.
     */
    private val myExpirationTimer = IdleTimer(1000L, 1)

    private var myMainProviderId: String? = null
    /**
     * Changed only through setExpired, which dispatches onChange only when the value actually
     * flips.
     */
    private var myIsExpired: Boolean = false
    val updateTime: Long
        get() = weather.updateTime.value

    fun have(): Boolean {
        return weather.have
    }

    /**
     * Returns if weather is expired. Weather still can be shown to the user if [have] is true.
     */
    val isExpired: Boolean
        get() {
            myThreadController.checkThread()
            return myIsExpired
        }

    val autoUpdater: WeatherUpdater
    @JvmField
    var onChange = Signal<Event>()

    @JvmField
    var onNewTask = Signal<Event>()
    private var myDebugJson: JSONObject? = null
    /**
     * Fired by the expiration timer once the delay from updateExpired has passed.
     */
    private val tickExpired = object: Listener<Event> {
        override fun onEvent(e: Event?) {
            setExpired(true)
        }
    }

    private val onWeatherLoadTaskLaunch = object: Listener<Event> {
        override fun onEvent(e: Event?) {
            weatherLoadTaskLaunch(e)
        }
    }

    private val onWeatherChange = object: Listener<Event> {
        override fun onEvent(e: Event?) {
            weatherChange(e)
        }
    }

    private val onGlobalProviderChange = object: Listener<Event> {
        override fun onEvent(e: Event?) {
            globalProviderChange()
        }
    }

    /**
     * Runs on the dispatcher thread and clears the task reference whether or not the task
     * succeeded. A failed task leaves weather untouched; on success the record is handed to the
     * location thread, and disposal is checked again there because it may happen in between.
     */
    private val onWeatherUpdateFinish: Task2.FinishCallback = object: Task2.FinishCallback {

        override fun onFinish(event: TaskEvent) {
            RsSystemContext.getInstance().dispatcher.checkThread()
            myWeatherUpdateTask = null
            val task = event.task as CacheRecordTask
            if (!task.isSuccess) return
            myThreadController.postTask(object: RsRunnable {
                override fun run() {
                    if (myIsDisposed) return
                    cacheRecordReady(task.currentRecord)
                }
            })
        }
    }

    /**
     * A null record clears weather but leaves the expired flag and timer as they were; otherwise
     * content, error and link come from the record and expiry is recomputed. onChange is
     * dispatched in both cases.
     */
    private fun cacheRecordReady(record: CurrentWeatherRecord?) {
        myThreadController.checkThread()
        if (record == null) {
            weather.clear()
        } else {
            val recordWeather = record.weather;
            lastResponseProviderId =
                    recordWeather.providerId
            weather.setContent(recordWeather)
            record.error?.let {
                weather.setError(it)
            }
            weather.apply()
            weatherLink = record.weather.link
            updateExpired()
        }
        val b = DataEvent(Event.Companion.change, Any())
        onChange.dispatch(b)
    }

    private fun globalProviderChange() {
        RsSystemContext.getInstance().dispatcher.checkThread()
        // Without a main id createRequest would throw, so the change is ignored.
        if (myLocation.mainId == null) return

        // stop parallel update task which uses obsolete provider id
        val request = createRequest()
        // The new request replaces the running update task, a load is started unless one already
        // exists, and the updater gets the same request.
        updateWeather(request)
        loadWeather(false)
        autoUpdater.setRequest(request)
    }

    /**
     * Clears the flag first, so it is raised again only when the weather is already too old.
     * Example with the default age: weather received 7200 s ago gives 10800 − 7200 = 3600 s, so
     * the timer delay is 3 601 000 ms. Weather received 14400 s ago gives −3600 s and is expired
     * at once.
     */
    private fun updateExpired() {
        myThreadController.checkThread()

        setExpired(false)
        myExpirationTimer.reset()
        val tscReady: Long = weather.updateTime.value
        // With no update time the weather is left unexpired and no timer runs.
        if (DateUtils.isUnset(tscReady)) return

        // how long ago weather was received
        val realAge = ((DateUtils.now() - tscReady) / 1000f).toLong()
        // An update time later than now also leaves the weather unexpired with no timer.
        if (realAge < 0) return
        var defaultExpAgeSec = DEFAULT_EXPIRATION_AGE_SEC
        if (presentationSafeExpirationAge) {
            defaultExpAgeSec = PRESENTATION_SAFE_EXPIRATION_AGE_SEC
        }
        // A personal weather station uses its own age, even when the presentation-safe age is on.
        val intervalToExpire: Long = (if (myLocation.info?.getStationInfo()?.isPws == true) PWS_EXPIRATION_AGE_SEC else defaultExpAgeSec) - realAge

        val d: Long = intervalToExpire * 1000
        if (d < 0) {
            setExpired(true)
            return
        }

        myExpirationTimer.setDelay(d + 1000) // add a second to avoid immediate situation on tick
        myExpirationTimer.start()
    }

    /**
     * The replaced task is cancelled only once the new one has started, and only if it is still
     * running. Until then both can be running.
     */
    private fun updateWeather(request: WeatherRequest) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        val oldTask = myWeatherUpdateTask
        val task = CacheRecordTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addOnce(object: Listener<Event> {
            override fun onEvent(e: Event?) {
                RsSystemContext.getInstance().dispatcher.checkThread()

                // send weather_update_start
                myLocation.weather.weatherUpdateStart(task)
                if (oldTask != null && oldTask.isRunning) {
                    oldTask.cancel()
                }
            }
        })
        myWeatherUpdateTask = task
        task.start()
    }

    /**
     * Reacts to cache changes by re-reading the record through a fresh update task.
     */
    private fun weatherChange(e: Event?) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) return
        val wce = e as WeatherCache.WeatherChangeEvent
        val locationId = wce.locationId
        val requestId = wce.requestId

        // This check is crucial! We should not be triggered by requests from other locations
        if (!Utils.equalsNullSafe(locationId, myLocation.mainInfo?.getId()) || !Utils.equalsNullSafe(requestId, "current")) return
        updateWeather(createRequest())
    }

    /**
     * Passes on new load tasks from WeatherManager only when they are for this location, for
     * "current", and for the provider the location manager currently resolves.
     */
    private fun weatherLoadTaskLaunch(e: Event?) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) return
        val task = (e as NewTaskEvent).task as WeatherLoadTask
        val request: WeatherRequest = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        val id = myLocation.mainInfo?.getId()

        // This check is crucial! We should not be triggered by requests from other locations
        if (!Utils.equalsNullSafe(locationId, id)
                || !Utils.equalsNullSafe(requestId, "current")
                || !Utils.equalsNullSafe(providerId, myLocation.locationManager.findProviderId(id, "current"))) return
        onNewTask.dispatch(NewTaskEvent(task))
    }

    /**
     * Creates new weather request instance.
     */
    fun createRequest(): WeatherRequest {
        // Throws IllegalStateException when the location has no main id, so callers check mainId
        // first. myMainProviderId may be null.
        RsSystemContext.getInstance().dispatcher.checkThread()
        val locationId: String = myLocation.mainId ?: throw IllegalStateException("locationId is null")
        val request: WeatherRequest = myLocation.locationManager.createWeatherRequest(locationId, "current", myMainProviderId)
        request.downloadDelay = myDownloadDelay
        request.clientItem = myLocation.clientItem

        return request
    }

    /**
     * Flag, timer and updater are handled on the location thread. Cancelling the task and removing
     * the WeatherManager listeners is posted to the dispatcher, the thread those objects are used
     * on.
     */
    fun dispose() {
        myThreadController.checkThread()
        myIsDisposed = true
        myExpirationTimer.reset()
        autoUpdater.dispose()
        RsSystemContext.getInstance().dispatcher.post {
            myWeatherUpdateTask?.let {
                it.cancel()
                myWeatherUpdateTask = null
            }
            WeatherManager.geti().onNewTask.remove(onWeatherLoadTaskLaunch)
            WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange)
            WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange)
        }
    }

    /**
     * A manual load skips both local and server caches. If a load task for the same location,
     * "current" and provider already exists, that task is returned and the new request, including
     * its manual flag, is dropped.
     */
    fun loadWeather(manual: Boolean): WeatherLoadTask {
        RsSystemContext.getInstance().dispatcher.checkThread()
        val request = createRequest()
        request.setIgnoreLocalCache(manual)
        request.setIgnoreServerCache(manual)
        request.manual = manual
        val lastLoadTask: WeatherLoadTask? = WeatherManager.geti().findWeatherTask(request.locationId, "current", request.providerId)
        if (lastLoadTask != null) {
            return lastLoadTask
        }
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Sends a fresh request both to an immediate cache update and to the auto-updater.
     */
    fun locationChange() {
        RsSystemContext.getInstance().dispatcher.checkThread()
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    /**
     * Repeated calls with the same value do nothing.
     */
    fun setAutoUpdate(isOn: Boolean) {
        myThreadController.checkThread()
        if (myIsAutoUpdate == isOn) return
        myIsAutoUpdate = isOn
        autoUpdater.setEnabled(isOn)
    }

    /**
     * Sets the debug json data for current weather
     */
    fun setDebugJson(debugJson: JSONObject?) {
        // Read only when the next CacheRecordTask starts. While it is set, that task replaces the
        // cache record with one built from this JSON.
        myDebugJson = debugJson
        myLocation.delta.all = true
    }

    /**
     * When the location has no main id, the method returns without storing the delay, so a later
     * call with the same value runs again. Only the auto-updater gets the new request; no
     * immediate update starts.
     */
    fun setDownloadDelay(delay: Long) {
        if (myDownloadDelay == delay) return
        AppConfig.log("CurrentWeather.setDownloadDelay(), delay=" + delay + ", client=" + myLocation.clientItem)
        if (myLocation.mainId == null) return
        myDownloadDelay = delay
        val request = createRequest()
        this.autoUpdater.setRequest(request)
    }

    /**
     * Called from the timer, from updateExpired and from outside; it must run on the location
     * thread.
     */
    fun setExpired(expired: Boolean) {
        myThreadController.checkThread()
        if (myIsExpired == expired) return
        myIsExpired = expired
        val b = DataEvent(Event.Companion.change, Any())
        onChange.dispatch(b)
    }

    /**
     * A changed provider triggers an immediate cache update and a new auto-updater request. Equal
     * values, null included, are ignored.
     */
    fun setMainProviderId(providerId: String?) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (Utils.equalsNullSafe(myMainProviderId, providerId)) return
        myMainProviderId = providerId

        val request: WeatherRequest = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    override fun toString(): String {
        return "provider=$lastResponseProviderId" +
                "\nexpired=$isExpired" +
                "\n" + weather.toString();
    }

    /**
     * Listeners are added through a posted dispatcher task, so WeatherManager events can reach
     * this object only once that post has run.
     */
    init {
        this.myLocation = myLocation
        myThreadController = this.myLocation.threadController

        myExpirationTimer.tickSignal.add(tickExpired)

        autoUpdater = WeatherUpdater(this.myLocation)
        autoUpdater.name = "current/" + this.myLocation.name

        RsSystemContext.getInstance().dispatcher.post {
            WeatherManager.geti().onNewTask.add(onWeatherLoadTaskLaunch)
            WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange)
            WeatherManager.geti().onProviderChange.add(onGlobalProviderChange)
        }

    }

    /**
     * Copies the location's resolved id, client item and geo flag when it is constructed on the
     * dispatcher thread. It throws NullPointerException if the location has no mainInfo.
     */
    internal class CacheRecordTask(host: CurrentWeather, request: WeatherRequest) : Task2() {
        private val myHost: CurrentWeather
        private val myRequest: WeatherRequest
        private val myLocationManager: LocationManager
        private val myResolvedId: String
        private val myClientItem: String?
        private val myIsGeoLocation: Boolean
        private var myDebugJson: JSONObject? = null
        var currentRecord: CurrentWeatherRecord? = null

        init {
            RsSystemContext.getInstance().dispatcher.checkThread()
            myHost = host
            myRequest = request
            val location: Location = host.myLocation
            myLocationManager = location.locationManager
            myResolvedId = location.mainInfo?.getId() ?: throw NullPointerException("location.mainInfo is null")
            myClientItem = location.clientItem
            myIsGeoLocation = location.isMainGeoLocation
        }

        /**
         * With debug JSON set, the cache record is replaced by a debug record. A record of the
         * wrong type is reported and the task is finished with no currentRecord. A null record is
         * reported too, and the task can still finish with currentRecord null, which makes
         * cacheRecordReady clear the weather.
         */
        private fun mainRecordReady(rec: WeatherCacheRecord?) {
            RsSystemContext.getInstance().dispatcher.checkThread()
            var record: WeatherCacheRecord? = rec
            if (myDebugJson != null) {
                // scrap actual data in debug mode
                val debugRecord: CurrentWeatherRecord? = CurrentWeatherRecord("debug", "debug", "debug")
                debugRecord?.readWeatherJson(myDebugJson!!)
                record = debugRecord
            }
            if (record != null) {
                if (record !is CurrentWeatherRecord) {
                    CrashReporter.report("record", record.toString())
                    CrashReporter.report(TypeCastException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }
                currentRecord = record.clone() as CurrentWeatherRecord
            } else {
                CrashReporter.report(RuntimeException("current record is null unexpectedly"))
            }
            // A cancelled task, or one whose host was disposed, returns here without calling done
            // or errorFinish.
            if (isCancelled) return

            // host or location could be disposed by the time the cache record is ready
            if (myHost.myIsDisposed) return
            // A disposed location ends the task with a translated error, so the finish callback
            // sees it as unsuccessful.
            if (myHost.myLocation.isDisposed) {
                errorFinish(AppException("error", LocaleManager.translate("Error")))
                return
            }
            done()
        }

        /**
         * A geo location first asks for the best transient "current" record and falls back to the
         * cache only when there is none.
         */
        override fun doStart() {
            RsSystemContext.getInstance().dispatcher.checkThread()
            myDebugJson = myHost.myDebugJson
            if (AppConfig.debugEnabled) AppConfig.log("CurrentWeather.mainStart(), resolvedId=" + myResolvedId)
            val weatherCache: WeatherCache = WeatherManager.geti().getCache()
            if (myIsGeoLocation) {
                myLocationManager.findBestTransientWeatherRecord(true, "current", object: WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        if (record == null) {
                            weatherCache.asyncRequestRecord(myRequest, OnRecordReady())
                            return
                        }
                        mainRecordReady(record)
                    }
                })
            } else {
                weatherCache.asyncRequestRecord(myRequest, OnRecordReady())
            }
        }

        /**
         * Callback for the cache lookup; it logs in debug mode and forwards the record to
         * mainRecordReady.
         */
        private inner class OnRecordReady : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                RsSystemContext.getInstance().dispatcher.checkThread()

                if (AppConfig.debugEnabled) AppConfig.log("CurrentWeather.mainStart.callback(), locationResolvedId=" + myResolvedId + ", citem=" + myClientItem + ", record.expired=" + record?.isExpired)
                mainRecordReady(record)
            }
        }
    }

    /**
     * Ages are in seconds: default 10800 (three hours), presentation-safe 28800 (eight hours),
     * personal weather station 4800 (80 minutes).
     */
    companion object {
        private val DEFAULT_EXPIRATION_AGE_SEC: Long = (2 * 1.5 * 60 * 60).toLong()
        private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC: Long = (8 * 60 * 60).toLong()
        private const val PWS_EXPIRATION_AGE_SEC: Long = (4 * 20 * 60).toLong()
    }
}
