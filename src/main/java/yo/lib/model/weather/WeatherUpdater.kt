/*
 * Keeps one location's weather up to date by deciding, on the UI thread, whether to reuse a cached
 * record, join a running download or start a new WeatherLoadTask, and when to check again.
 * Enabling through setMainEnabled subscribes a connectivity and screen-on receiver, an
 * internet-access listener and an idle-timer tick, and each of them leads into validate. validate
 * runs a loop guard and returns early unless the updater is enabled, unlocked and has a request.
 * It then either attaches to an existing task or asks the weather cache for a record. The cache
 * callbacks pick a record and either send a request or arm the timer, while task completion
 * updates the retry counter and error source that validateStep2 uses to choose a retry interval.
 */
package yo.lib.model.weather

import support.core.CrashReporter

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.core.AppConfig
import app.core.AppException
import app.core.RsSystemContext
import s.a.download.InternetAccess
import support.core.Logger
import app.event.Event
import app.event.Listener
import task.TaskEvent
import app.core.support.thread.ThreadController
import s.a.i0.time.DateUtils
import s.a.i0.time.IdleTimer
import yo.lib.model.location.Location
import yo.lib.model.weather.cache.WeatherCacheRecord
import kotlin.math.max
import kotlin.math.min

/**
 * Takes the location whose client item is copied into each request and whose main-geo flag and
 * location manager choose the cache path. validate can do nothing until setRequest has run,
 * because myRequest starts uninitialised.
 */
class WeatherUpdater(location: Location) {

    /**
     * Set at once on whatever thread calls dispose, so posted setEnabled work and late cache
     * callbacks can see the updater is finished before the UI-thread teardown runs.
     */
    var myIsDisposed = false
    /**
     * Created on first use. Its tick signal is connected to tick only while enabled, and
     * validateStep2 or OnBestWeatherRecordReady set its delay in milliseconds before starting it.
     */
    private val myTimer by lazy {
        IdleTimer(1000)
    }
    /**
     * Uninitialised until the first posted setRequest runs. Until then, validate returns early and
     * setRequest skips its change check.
     */
    private lateinit var myRequest: WeatherRequest
    /**
     * The task this updater is waiting on, either started by sendRequest or found in
     * WeatherManager. While it is non-null, validate does nothing and the cache callbacks ignore
     * their result. onWeatherTaskFinish clears it.
     */
    private var myWeatherLoadTask: WeatherLoadTask? = null
    /**
     * Selects the position in the retry interval table. It is reset to zero on success, on a new
     * error source, on reconnecting and when the request's location, provider or station changes.
     */
    private var myRetryCount = 0
    /**
     * Assigned from the constructor argument in init and not reassigned afterwards; sendRequest
     * dereferences it with !!.
     */
    private val myLocation: Location?
    @JvmField
    var background = false
    /**
     * Start of the current loop-check window in milliseconds. validate opens a new window when
     * more than INFINITE_LOOP_CHECK_SECONDS have passed or when the clock has gone backwards.
     */
    private var myInifiniteLoopCheckStart: Long = 0
    /**
     * Counts validate() calls within the loop check period to detect an infinite loop.
     */
    private var myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
    /**
     * For debugging.
     */
    private var infiniteLoopLog = ""
    /**
     * Error category of the last finished task or cached error record. A change of category
     * restarts the retries from the first interval.
     */
    private var myLastErrorSource = ERROR_SOURCE_NO
    /**
     * Retry delays in seconds for non-LAN errors, replaced by setServerRetryIntervals; LAN errors
     * use LAN_RETRY_INTERVALS instead.
     */
    private var myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS
    /**
     * Only changed by setMainEnabled. While it is false, validate returns before any cache or task
     * work.
     */
    private var myIsEnabled = false
    /**
     * For debugging reasons.
     */
    private var debugRequestsCount: Long = 0
    /**
     * Construction time, used only to give the updater's lifetime in the OutOfMemoryError message.
     */
    private var debugInitTime = System.currentTimeMillis()
    /**
     * When false, connectivity broadcasts do not compare states: each one resets retries and
     * validates, and a noConnection error counts as a retry.
     */
    private var myIsConnectionDetectionSupported = true
    /**
     * Last known network state, compared in onConnectivityAction so that only real changes trigger
     * validation.
     */
    private var myIsConnected = false

    /**
     * Maps a task or record error id to a category. Null means no error, the unknown-host
     * exception id means a LAN problem, the noConnection id means the device is offline, and any
     * other id counts as unknown.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) return ERROR_SOURCE_NO
        if (errorId == "java.net.UnknownHostException") return ERROR_SOURCE_LAN
        return if (errorId == "noConnection") ERROR_SOURCE_NO_CONNECTION else ERROR_SOURCE_UNKNOWN
    }

    /**
     * Runs on the UI thread when the awaited task finishes. It detaches itself from the task first
     * and clears myWeatherLoadTask, so that validate is no longer blocked by the finished task.
     */
    private val onWeatherTaskFinish: Listener<Event> = object : Listener<Event> {
        override fun onEvent(evt: Event?) {
            RsSystemContext.getInstance().assertUiThread()

            if (TRACE) {
                log("WeatherUpdater.onWeatherTaskFinish(), name=$name, request...\n$myRequest")
            }
            val task = (evt as TaskEvent).task as WeatherLoadTask
            task.onFinishSignal.remove(this)
            myWeatherLoadTask = null
            // A cancelled task says nothing about the server, so retry state is left untouched and
            // validation restarts at once.
            if (task.isCancelled) {
                if (TRACE) {
                    log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                }
                // we have to continue
                validate()
                return
            }
            val error = task.error
            val errorId = if (error == null) null else error.id
            if (error != null) {
                log("errorId=$errorId")
            }
            val errorSource: Int = findErrorSource(errorId)
            // Success, and offline errors when connection detection is on, restart the retry
            // sequence. Any other error increments the count, starting again from zero when the
            // category differs. For example, two server errors in a row leave myRetryCount at 2,
            // and a following LAN error sets it to 1.
            if (errorSource == ERROR_SOURCE_NO || (errorSource == ERROR_SOURCE_NO_CONNECTION && myIsConnectionDetectionSupported)) {
                // reset error counter or set retry count if source of current error is different
                myRetryCount = 0
            } else {
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0
                }
                myRetryCount++
            }
            myLastErrorSource = errorSource
            // This return applies whether or not detection is supported, so the next validate
            // comes from a later event such as a connectivity broadcast, screen-on, an access-lock
            // change or a new request.
            if (errorSource == ERROR_SOURCE_NO_CONNECTION) {
                // we will restart weather download once connection is available
                return
            }
            if (TRACE) {
                if (errorSource != ERROR_SOURCE_NO) {
                    log("WeatherUpdater.onWeatherTaskFinish(), errorSource=$errorSource")
                }
            }
            // validate
            validate()
        }
    }
    /**
     * Fires when the idle timer elapses after the delay set by validateStep2 or
     * OnBestWeatherRecordReady, and re-runs the whole validation.
     */
    private val tick: Listener<Event> = object : Listener<Event> {
        override fun onEvent(evt: Event?) {
            if (TRACE) {
                log("WeatherUpdater.tick(), name=$name")
            }
            RsSystemContext.getInstance().assertUiThread()
            validate()
        }
    }
    /**
     * Label used only in logs and crash reports.
     */
    var name: String? = null
    private val myThreadController: ThreadController

    /**
     * Creates new WeatherLoadTask and starts it.
     */
    private fun sendRequest() {
        // Must run on the UI thread. The stored request object is changed in place: the current
        // background flag and the location's client item are copied into it before the task is
        // built.
        RsSystemContext.getInstance().assertUiThread()
        if (TRACE) {
            val request = myRequest
            log("WeatherUpdater.sendRequest(), name=$name, request...\n$request, retryCount=$myRetryCount")
        }
        debugRequestsCount++
        val request = myRequest
        request.background = background
        request.clientItem = myLocation!!.clientItem
        val task = WeatherLoadTask(request)
        task.name += ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread()
        // The task is stored and the finish listener is added before start, so a finish signalled
        // while starting still reaches onWeatherTaskFinish.
        myWeatherLoadTask = task
        task.onFinishSignal.add(onWeatherTaskFinish)
        try {
            task.start()
        } catch (e: OutOfMemoryError) {
            val message = "Looks like too many download threads, " +
                    "requestCount=$debugRequestsCount, " +
                    "lifeTime=${(System.currentTimeMillis() - debugInitTime).toDouble() / (60 * 60000)} hours\n" +
                    "caused by ${Logger.formatStackTrace(e)}"
            throw RuntimeException(message)
        }
    }

    /**
     * Validation sequence is:
     *
     * 1. Resolve providerId for weather-record.
     * 2. If there are download tasks for weather, assign it if necessary and return.
     * 3. If there are cached weather records, pick the one which match providerId, if there are more then one, pick the best.
     * 4. If there is no cached weather record or its providerId does not match current, send new download request.
     * 5. Schedule download if there is any deferred validation.
     */
    private fun validate() {
        RsSystemContext.getInstance().assertUiThread()
        // The first call in a window sets the counter to 50, and each later call within 5000 ms of
        // the window start decrements it, so the 51st validate inside one window reports its state
        // and throws. The window does not slide: any call more than 5000 ms after the start opens
        // a fresh one.
        val now = System.currentTimeMillis()
        val loopCheckDiff = now - myInifiniteLoopCheckStart
        if (loopCheckDiff > INFINITE_LOOP_CHECK_SECONDS * 1000 || loopCheckDiff < 0) {
            // loop check does not match, reset counter
            if (TRACE) {
                log("myInifiniteLoopCheckStart reset, name=" + name)
            }
            myInifiniteLoopCheckStart = now
            myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        } else {
            myInfiniteLoopCounter--
            if (TRACE) {
                log(("c=" + myInfiniteLoopCounter).toString() + ", myInifiniteLoopCheckStart=" + DateUtils.formatTime(myInifiniteLoopCheckStart) + ", ms=" + now)
            }
            if (myInfiniteLoopCounter == 0) {
                CrashReporter.report("name", name)
                CrashReporter.report("myRequest", "" + myRequest)
                CrashReporter.report("myInifiniteLoopCheckStart", DateUtils.formatTime(myInifiniteLoopCheckStart))
                CrashReporter.report("ms", now)
                var s = infiniteLoopLog
                // The crash report keeps at most 1023 characters: the last 1018 characters of the
                // log, prefixed by the 5-character cut marker. A 3000-character log gives start
                // 1982 and keeps characters 1982 to 2999.
                val maxLen = 1023 - 5
                if (s.length > maxLen) {
                    val start = max(0, s.length - maxLen)
                    s = "[cut]" + s.substring(start, start + maxLen)
                }
                CrashReporter.report("loopLog", s)
                throw RuntimeException("Infinite loop")
            }
        }
        if (TRACE) {
            log("WeatherUpdater.validate(), name=$name, running=$myIsEnabled, name=$name, myWeatherLoadTask=$myWeatherLoadTask")
        }
        // validation is required only when download is enabled
        if (!myIsEnabled) {
            if (TRACE) {
                log("skip a")
            }
            return
        }
        // Returning here leaves any pending timer running. onInternetAccessLockChange calls
        // validate again when the lock state changes.
        if (InternetAccess.isAccessLocked()) {
            return
        }
        // Without a request there is nothing to validate; setRequest posts a validate once a
        // request is set.
        if (!this::myRequest.isInitialized) {
            return
        }
        val request = myRequest
        if (TRACE) {
            log("validate(), request...\n$request")
        }
        if (TRACE) {
            log("skip c")
        }

        // 1. Resolve providerId for weather-record.
        // no need to check providerId during task validation
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        // Any pending timed re-check is cancelled here. The paths below then either wait on a task
        // or reach a cache callback that sends a request or re-arms the timer, unless that
        // callback finds the updater disabled, disposed or busy.
        myTimer.stop()
        if (null != myWeatherLoadTask) {
            if (TRACE) {
                log("skip d")
            }
            return
        }

        // 2. If there are download tasks for weather, assign it if necessary and return
        val weatherTask = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId)

        if (null != weatherTask) {
            // A task returned by WeatherManager is expected to be still running, because its
            // finish signal is what restarts validation; a finished one throws.
            if (weatherTask.isFinished) throw IllegalStateException("Task is already finished")
            weatherTask.onFinishSignal.add(onWeatherTaskFinish)
            myWeatherLoadTask = weatherTask
            if (TRACE) {
                log("skip e")
            }
            return
        }

        // No task exists, so the cache is queried asynchronously. OnCacheRecordReady continues the
        // decision when the record, possibly null, arrives.
        val cache = WeatherManager.geti().getCache()
        cache.asyncRequestRecord(request, OnCacheRecordReady())
    }

    /**
     * Every logged line, traced or not, is also appended with its local time and milliseconds to
     * infiniteLoopLog. validate clears that log at each new loop-check window and sends it with
     * the crash report when the guard trips.
     */
    private fun log(s: String) {
        AppConfig.debug(s)
        val ms = DateUtils.localNow()
        infiniteLoopLog += DateUtils.formatLocalTime(ms) + "." + ms % 1000 + " " + s + "\n"
    }

    /**
     * The flag is set at once on the calling thread, while the teardown runs on the UI thread
     * through runOrPost. After it detaches from the task, a later finish no longer calls back into
     * this updater.
     */
    fun dispose() {
        myIsDisposed = true
        RsSystemContext.getInstance().dispatcher.runOrPost {
            setMainEnabled(false)
            val task = myWeatherLoadTask
            if (task != null) {
                task.onFinishSignal.remove(onWeatherTaskFinish)
                myWeatherLoadTask = null
            }
        }
        if (TRACE) {
            log("WeatherUpdater.dispose(), name=$name")
        }
    }

    /**
     * When connection detection is supported, myIsConnected takes the system network status,
     * otherwise the connection is assumed to be available.
     */
    fun setConnectionDetectionSupported(isSupported: Boolean) {
        RsSystemContext.getInstance().assertUiThread()
        if (myIsConnectionDetectionSupported == isSupported) return
        myIsConnectionDetectionSupported = isSupported
        myIsConnected = if (myIsConnectionDetectionSupported) RsSystemContext.getInstance().isNetworkAvailable else true
    }

    /**
     * Can be called from any thread. The change is posted to the dispatcher and dropped if dispose
     * has run by then, so a late enable does not register receivers on a disposed updater.
     */
    fun setEnabled(value: Boolean) {
        RsSystemContext.getInstance().dispatcher.post {
            if (myIsDisposed) {
                return@post
            }
            setMainEnabled(value)
        }
    }

    /**
     * Must run on the UI thread. The equality check makes registration and unregistration strictly
     * alternate, so unregisterReceiver is only reached after a matching registerReceiver.
     */
    fun setMainEnabled(value: Boolean) {
        RsSystemContext.getInstance().assertUiThread()
        if (TRACE) {
            log("WeatherUpdater.validate(), run(), b=$value, name=$name")
        }
        val systemContext = RsSystemContext.getInstance()
        val context = systemContext.context
        if (myIsEnabled == value) return
        myIsEnabled = value
        // connectivity detection
        if (!myIsEnabled) {
            myTimer.stop()
            myTimer.getTickSignal().remove(tick)
            context.unregisterReceiver(myBroadcastReceived)
            InternetAccess.changes.remove(onInternetAccessLockChange)
            return
        }
        // Enabling subscribes to timer ticks, to connectivity and screen-on broadcasts and to
        // internet-access lock changes. It then refreshes myIsConnected and validates once
        // straight away.
        myTimer.getTickSignal().add(tick)
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        context.registerReceiver(myBroadcastReceived, filter)
        // The system status is read first and then overridden when detection is unsupported, which
        // matches setConnectionDetectionSupported.
        myIsConnected = RsSystemContext.getInstance().isNetworkAvailable
        if (!myIsConnectionDetectionSupported) {
            myIsConnected = true
        }
        InternetAccess.changes.add(onInternetAccessLockChange)
        validate()
    }

    /**
     * Posted to the dispatcher so that callers on any thread hand over the request; validate then
     * runs on the UI thread with it.
     */
    fun setRequest(request: WeatherRequest) {
        RsSystemContext.getInstance().dispatcher.post {
            // A different location, provider or station starts fresh: retries go back to the first
            // interval, and the loop guard gets a new window with a full count of 50. Changes to
            // other fields keep both counters.
            if (this::myRequest.isInitialized && (myRequest.locationId != request.locationId || myRequest.providerId != request.providerId || myRequest.stationId != request.stationId)) {
                myRetryCount = 0
                myInifiniteLoopCheckStart = System.currentTimeMillis()
                myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                if (TRACE) {
                    AppConfig.debug("setRequest(), myInifiniteLoopCheckStart=" + DateUtils.formatTime(myInifiniteLoopCheckStart) + ", myInfiniteLoopCounter=" + myInfiniteLoopCounter)
                }
            }
            myRequest = request
            if (TRACE) {
                log("WeatherUpdater.setRequest(), main thread, locationId=" + request.locationId)
            }
            validate()
        }
    }

    /**
     * The intervals are in seconds. The array is kept by reference and indexed by retry count, and
     * its first entry is read whenever a server error is handled.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        RsSystemContext.getInstance().assertUiThread()
        myServerRetryIntervals = intervals
    }

    /**
     * For the main geo location in background mode the best transient weather record is looked up first,
     * otherwise the cache record is validated directly.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {
        override fun run(record: WeatherCacheRecord?) {
            if (null == myLocation) {
                return
            }
            // The cache lookup is asynchronous; the updater may have been disabled, disposed or
            // given a task meanwhile and must not send or schedule.
            if (!myIsEnabled || myIsDisposed || myWeatherLoadTask != null) return
            if (TRACE) {
                log("WeatherUpdater.OnCacheRecordReady(), record.providerId=" + record?.getProviderId() + ", myRequest.providerId=" + myRequest.providerId)
            }
            // The main geo location in background mode first looks for the best transient record
            // for this request id. The plain cache record is passed along as the fallback.
            if (myLocation.isMainGeoLocation && background) {
                val locationManager = myLocation.locationManager
                val requestId = myRequest.requestId
                if (TRACE) {
                    log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                }
                locationManager.findBestTransientWeatherRecord(true, requestId, OnBestWeatherRecordReady(record))
            } else {
                // With no cached record there is nothing to schedule from, so a download starts at
                // once.
                if (record == null) {
                    log("WeatherUpdater, record is null")
                    sendRequest()
                } else validateStep2(record)
            }
        }
    }

    /**
     * Decides on the basis of the cache record whether to send a request now or to schedule the timer.
     */
    private fun validateStep2(record: WeatherCacheRecord) {
        val request = myRequest
        val locationId = request.locationId
        val requestId = request.requestId

        val gmtNow = DateUtils.gmtNow()
        if (TRACE) {
            log("record.getDownloadTime()=" + record.downloadTime)
        }
        // Cache use is allowed by default. Only the paths that find the cached data unusable or
        // overdue set ignoreLocalCache before sending.
        request.ignoreLocalCache = false
        if (record.downloadTime == null) {
            // a record without downloadTime must not carry an error
            val recordError = record.error
            if (recordError != null) {
                CrashReporter.report("error", recordError.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }

        CrashReporter.report("record.getDownloadTime()", record.downloadTime)
        CrashReporter.report("error", "" + record.error)

        // Zero means no schedule was found. It stays zero when the record has no download time,
        // which leads to an immediate request below.
        var nextDownloadGmt = 0L
        var downloadTimeAsDate = 0L

        // A bare return inside this inline run block exits validateStep2 itself, so each
        // sendRequest inside it ends the method.
        run {
            if (record.downloadTime != null) {
                val checkExpire = record.nextDownloadIntervalSec
                val nextProviderId = record.getProviderId()
                val nextStationId = record.stationId
                // A record from a provider or station other than the one the request resolves to
                // cannot be reused, so the request bypasses the local cache.
                if (nextProviderId != request.resolveServerProviderId() || nextStationId != request.stationId) {
                    if (TRACE) {
                        log("before sendRequest(), cacheProviderId=$nextProviderId, myRequest.providerId=${request.providerId}, cacheStationId=${nextStationId}, myRequest.stationId=${request.stationId}")
                    }
                    CrashReporter.report("cacheProviderId", nextProviderId)
                    CrashReporter.report("cacheStationId", nextStationId)
                    CrashReporter.report("myRequest.resolveServerProviderId()", request.resolveServerProviderId())
                    CrashReporter.report("myRequest.stationId", request.stationId)
                    request.ignoreLocalCache = true
                    sendRequest()
                    return
                }
                downloadTimeAsDate = record.downloadTimeAsDate
                // A missing parsed time is replaced by the current time, so the record counts as
                // just downloaded and the next check is a full interval away.
                if (downloadTimeAsDate == 0L) {
                    downloadTimeAsDate = DateUtils.gmtNow()
                    log("WeatherUpdater.getNextDownloadGmt(), downloadTime missing")
                }

                // Example: a record downloaded at T with nextDownloadIntervalSec 1800 gives
                // nextDownloadGmt of T + 1,800,000 ms. Checked at T + 600,000, the timer is set
                // for 1,200,000 ms, which is 20 minutes.
                val nextDownloadIntervalMs = checkExpire * 1000L
                nextDownloadGmt = downloadTimeAsDate + nextDownloadIntervalMs
                val error: AppException? = record.error
                if (error != null) {
                    log("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error)
                    val errorSource: Int = findErrorSource(error.id)
                    if (myLastErrorSource != errorSource) {
                        myRetryCount = 0
                        myLastErrorSource = errorSource
                    }
                    // Error records are retried on a schedule measured from the download time. A
                    // count of zero uses entry 0, and any other count uses entry count − 1, capped
                    // at the last entry. With the default server table, count 3 gives 60 s and
                    // count 10 gives 1800 s; a LAN error with count 3 gives 5 s.
                    var retryIntervals = myServerRetryIntervals
                    if (errorSource == ERROR_SOURCE_LAN) {
                        retryIntervals = LAN_RETRY_INTERVALS
                    }
                    val intervalSec: Int
                    intervalSec = if (myRetryCount == 0) {
                        retryIntervals[0]
                    } else {
                        retryIntervals[min(myRetryCount - 1, retryIntervals.size - 1)]
                    }

                    nextDownloadGmt = downloadTimeAsDate + intervalSec * 1000L
                    log("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name + ", lastTime=" + downloadTimeAsDate)
                } else if (downloadTimeAsDate > gmtNow) {
                    log("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + DateUtils.formatTime(downloadTimeAsDate) + ", gmtNow=" + DateUtils.formatTime(gmtNow) + ", record.downloadTime=" + record.downloadTime + ", locationId=" + locationId + ", requestId=" + requestId)
                    request.ignoreLocalCache = true
                    sendRequest()
                    return
                }
            }
        }

        if (nextDownloadGmt == 0L) {
            if (TRACE) {
                log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            }
            sendRequest()
            return
        }
        val delay = nextDownloadGmt - gmtNow
        if (TRACE) {
            log("WeatherUpdater.validate(), name=" + name + ", delay=" + delay / 1000 / 60 + " min, delay=" + delay + ", nextDownloadGmt=" + DateUtils.formatTime(nextDownloadGmt) + ", gmt=" + DateUtils.formatDate(DateUtils.gmtNow()) + ", downloadTime=" + DateUtils.formatTime(downloadTimeAsDate) + ", downloadTimeText=" + record.downloadTime + ", httpCacheAgeSec=0")
        }
        // An overdue record is refetched now, bypassing the local cache.
        if (delay <= 0) {
            log("delay <= 0, sendRequest(), delay=$delay")
            if (TRACE) {
                log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
            }
            request.ignoreLocalCache = true
            sendRequest()
            return
        }
        // Otherwise the timer fires tick after delay milliseconds, and tick runs validate again.
        myTimer.setDelay(delay)
        myTimer.start()
    }

    /**
     * Finishes the background main-geo path. It receives the best transient record and holds the
     * plain cache record as a fallback.
     */
    private inner class OnBestWeatherRecordReady(
            private val myRecord: WeatherCacheRecord?) : WeatherCacheRecord.Callback {

        override fun run(bestWeatherRecord: WeatherCacheRecord?) {

            // The same guard as in OnCacheRecordReady, because this callback also arrives after an
            // asynchronous lookup.
            if (!myIsEnabled || myIsDisposed || myWeatherLoadTask != null) return

            // The best record is used only when it reports isUpdated; otherwise the original cache
            // record, which may be null, is used.
            val record = if (bestWeatherRecord?.isUpdated() == true) bestWeatherRecord else myRecord

            if (record == null) {
                log("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }

            val gmtNow = DateUtils.gmtNow()

            if (TRACE) {
                log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=$record")
            }

            val downloadGmt = record.downloadTimeAsDate
            var nextDownloadGmt = downloadGmt + record.nextDownloadIntervalSec * 1000L
            var isUpdated = record.isUpdated()
            if (TRACE) {
                AppConfig.debug("updated=" + isUpdated + ", downloadDelay=" + myRequest.downloadDelay)
            }

            // A record that is not updated is still deferred while the request's downloadDelay has
            // not passed since its download. Example: a downloadDelay of 600,000 ms and a download
            // 4 minutes ago put the next download 6 minutes from now, so the timer waits 360,000
            // ms.
            if (!isUpdated && myRequest.downloadDelay != 0L && !DateUtils.isEmptyTime(downloadGmt)) {
                nextDownloadGmt = downloadGmt + myRequest.downloadDelay
                if (gmtNow < nextDownloadGmt) {
                    AppConfig.debug("WeatherUpdater, updated is true because of downloadDelay")
                    isUpdated = true
                }
            }

            if (isUpdated) {

                // Deferring needs a real download time, so a zero time throws instead of producing
                // a delay.
                if (downloadGmt == 0L)
                    throw IllegalStateException("downloadGmt is NaN")
                var delay = nextDownloadGmt - gmtNow
                if (TRACE) {
                    log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000L + " sec, bestWeatherRecord.locationId=" + record.locationId)
                }
                if (delay < 0) {
                    CrashReporter.report("delay", delay)
                    CrashReporter.report("gmtNow", DateUtils.formatTime(gmtNow))
                    CrashReporter.report("downloadGmt", DateUtils.formatTime(downloadGmt))
                    CrashReporter.report("nextDownloadGmt", DateUtils.formatTime(nextDownloadGmt))
                    CrashReporter.report("bestWeatherRecord.getExpireAgeSec()", record.expireAgeSec.toLong())
                    CrashReporter.report(IllegalStateException("WeatherUpdater, delay < 0"))
                    // A negative delay is reported and replaced by a 5 minute fallback.
                    delay = 5 * 60000L
                }
                myTimer.setDelay(delay)
                myTimer.start()

                return
            }

            // Records that are neither updated nor within downloadDelay go through the normal
            // expiry and retry logic.
            validateStep2(record)
        }
    }

    companion object {
        /**
         * The loop guard allows 50 further validate calls within a 5-second window.
         */
        private const val INFINITE_LOOP_CHECK_COUNT = 50
        private const val INFINITE_LOOP_CHECK_SECONDS = 5
        /**
         * Error categories returned by findErrorSource; ERROR_SOURCE_NO marks success.
         */
        private const val ERROR_SOURCE_UNKNOWN = 0
        private const val ERROR_SOURCE_LAN = 1
        private const val ERROR_SOURCE_NO_CONNECTION = 2
        private const val ERROR_SOURCE_NO = -1

        /**
         * Retry delays in seconds. LAN failures retry quickly, from 1 s up to 5 minutes, while the
         * server table runs from 5 s to 30 minutes.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 5 * 60)
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 5 * 60, 15 * 60, 30 * 60)
        /**
         * Turns on the detailed trace logging; log calls outside TRACE checks run regardless.
         */
        @JvmField
        var TRACE = false
        /**
         * Public retry tables in seconds, 5 to 30 minutes and 10 to 40 minutes, exposed to Java as
         * plain fields.
         */
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(5 * 60, 10 * 60, 15 * 60, 30 * 60)
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(10 * 60, 20 * 60, 40 * 60)
    }

    /**
     * Runs after the property initialisers above it; the listener properties below are initialised
     * after it, in declaration order.
     */
    init {
        myLocation = location
        myThreadController = location.threadController
    }

    /**
     * Re-validates whenever the internet access lock changes, which resumes work after validate
     * returned early on a locked state.
     */
    private val onInternetAccessLockChange: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            validate()
        }
    }
    /**
     * Registered only while enabled. Screen-on re-validates directly, and connectivity changes go
     * through onConnectivityAction.
     */
    private val myBroadcastReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Intent.ACTION_SCREEN_ON) {
                if (TRACE) {
                    log("WeatherUpdater, onScreenOn()")
                }
                validate()
            } else if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                onConnectivityAction(context)
            }
        }
    }

    /**
     * Without detection, every broadcast resets retries and validates. With detection, only a
     * change of state counts: gaining a connection resets retries so the next failure starts from
     * the first interval, and a change in either direction re-validates.
     */
    @SuppressLint("MissingPermission")
    private fun onConnectivityAction(context: Context) {
        if (!myIsConnectionDetectionSupported) {
            myRetryCount = 0
            if (TRACE) {
                log("WeatherUpdater.onConnectivityAction(), not supported")
            }
            validate()
            return
        }
        // activeNetworkInfo can be null when no network is active, which is read as disconnected.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected = activeNetwork?.isConnected ?: false
        if (myIsConnected == isConnected) return
        if (TRACE) {
            log("WeatherUpdater.onConnectivityAction(), connected=${isConnected}, name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (if (activeNetwork != null) activeNetwork.extraInfo else null))
        }
        myIsConnected = isConnected
        if (isConnected) {
            myRetryCount = 0
        }
        log("WeatherUpdater.onConnectivityAction(), end")
        validate()
    }

}
