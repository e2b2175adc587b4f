/*
 * Keeps the forecast for one location as a list of weather intervals, built by merging a long-term
 * cache record with an optional 15-minute nowcasting record, and answers lookups by GMT time.
 * Cache changes, provider changes and location changes arrive on the dispatcher thread and start a
 * CacheRecordsTask, which loads the long-term record and, for some providers, a nowcasting record.
 * Its finish callback then posts cacheRecordsReady onto the location's thread, which rebuilds
 * every derived field and dispatches onChange. Lookups try the nowcasting range first and then an
 * hour grid over the long-term intervals. An idle timer marks the forecast expired 14 hours after
 * the long-term update time.
 */
package yo.lib.model.location.weather

import support.core.CrashReporter

import org.json.JSONObject

import rs.lib.util.Utils

import app.core.AppConfig
import app.core.AppException
import app.core.RsSystemContext
import app.core.util.ListUtil
import support.core.DebugFlags
import app.event.Event
import app.event.Listener
import task.NewTaskEvent
import task.Task2
import task.TaskEvent
import app.core.support.thread.ThreadController
import s.a.i0.time.DateUtils
import s.a.i0.time.IdleTimer
import support.core.util.time.TimeRange
import app.i18n.LocaleManager
import app.signal.DataEvent
import app.signal.Signal


import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import yo.lib.model.weather.cache.ForecastWeatherRecord
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.yodata.YoNumber

/**
 * Data fields are read and written on the location's thread controller, while requests and
 * WeatherManager subscriptions run on the dispatcher thread; the checkThread calls at the top of
 * each method enforce which thread a caller must be on.
 */
class ForecastWeather(private val myLocation: Location) {
    @JvmField
    var onChange = Signal<Event>()
    @JvmField
    var onNewTask = Signal<Event>()
    /**
     * Nowcasting intervals come first, at indices 0..myNowcastingEndIndex, followed by the
     * long-term intervals that end after nowcasting; the list is replaced, not edited in place, on
     * each load.
     */
    private var myForecastIntervals: List<WeatherInterval> = ArrayList()
    /**
     * Finish time of the long-term record; 0 means unset, and findForecastDayCount then falls back
     * to the range end.
     */
    private var myFinishTime: Long = 0
    /**
     * When nowcasting is spliced in, its start is moved forward to the nowcasting end, so it stays
     * in step with the first hour of myHourGrid.
     */
    var longTermGmtRange: TimeRange? = null
        private set
    private var nowcastingGmtRange: TimeRange? = null
    /**
     * A separate TimeRange copied in readLongterm, so moving longTermGmtRange.start does not
     * change it; it is the nowcasting range when there is no long-term data.
     */
    private var myGmtRange: TimeRange? = null
    internal val myThreadController: ThreadController
    /**
     * Entry k holds the myForecastIntervals index of the long-term interval covering the k-th
     * hour, counted from the hour of the first long-term interval after nowcasting.
     */
    private var myHourGrid: ArrayList<Long>? = null
    /**
     * Index of the last nowcasting interval, or -1 when nowcasting was absent or rejected.
     */
    private var myNowcastingEndIndex: Int = 0
    private var myLastResponseProviderId: String? = null
    private val myAutoUpdater: WeatherUpdater
    private var myIsAutoUpdate: Boolean = false
    private var myLongtermUpdateTime: Long = 0
    private var myIsExpired: Boolean = false
    internal var myIsDisposed: Boolean = false
    /**
     * Drives the expiration flag; its delay is reset by updateExpired after each long-term read.
     */
    private val myExpirationTimer: IdleTimer
    private var myMainProviderId: String? = null
    /**
     * Scratch number reused by findTemperatureForGmt, so that method must not be used from two
     * calls at once.
     */
    private val myTempYoNumber: YoNumber
    /**
     * Copied into every request built by createRequest.
     */
    private var myDownloadDelay: Long = 0
    @JvmField
    var error: AppException? = null
    var myDebugJson: JSONObject? = null
    /**
     * The cache load currently in flight; it is set, cleared and cancelled only on the dispatcher
     * thread.
     */
    internal var myWeatherUpdateTask: CacheRecordsTask? = null
    var weatherLink: WeatherLink? = WeatherLink()
        private set
    private val tickExpired: Listener<Event>
    private val onWeatherLoadTaskLaunch: Listener<Event>
    private val onWeatherChange: Listener<Event>
    private val onGlobalProviderChange: Listener<Event>

    private val onWeatherUpdateFinish: Task2.FinishCallback

    val gmtRange: TimeRange?
        get() {
            myThreadController.checkThread()
            return myGmtRange
        }

    val finishTime: Long
        get() {
            myThreadController.checkThread()
            return myFinishTime
        }

    val forecastIntervals: List<WeatherInterval>
        get() {
            myThreadController.checkThread()
            return myForecastIntervals
        }

    val autoUpdater: WeatherUpdater
        get() {
            myThreadController.checkThread()
            return myAutoUpdater
        }

    fun have(): Boolean {
        myThreadController.checkThread()
        return !myForecastIntervals.isEmpty()
    }

    val isExpired: Boolean
        get() {
            myThreadController.checkThread()
            return myIsExpired
        }

    val longtermUpdateTime: Long
        get() {
            myThreadController.checkThread()
            return myLongtermUpdateTime
        }

    val lastResponseProviderId: String?
        get() {
            myThreadController.checkThread()
            return myLastResponseProviderId
        }

    /**
     * Each listener wraps a method in a fixed object, so that dispose can remove the same instance
     * it added.
     */
    init {
        myThreadController = myLocation.threadController
        myAutoUpdater = WeatherUpdater(myLocation)
        myExpirationTimer = IdleTimer(1000, 1)
        myTempYoNumber = YoNumber()
        tickExpired = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                setExpired(true)
            }
        }

        onWeatherLoadTaskLaunch = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                weatherLoadTaskLaunch(e)
            }
        }
        onWeatherChange = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                weatherChange(e)
            }
        }
        onGlobalProviderChange = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                globalProviderChange()
            }
        }

        myAutoUpdater.name = "forecast/" + myLocation.name
        myExpirationTimer.tickSignal.add(tickExpired)
        // The subscriptions are posted to the dispatcher, where the WeatherManager signals fire;
        // dispose posts its removals to the same dispatcher, so they run after these additions.
        RsSystemContext.getInstance().dispatcher.post {
            WeatherManager.geti().onNewTask.add(onWeatherLoadTaskLaunch)
            WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange)
            WeatherManager.geti().onProviderChange.add(onGlobalProviderChange)
        }

        // Runs on the dispatcher thread and clears the in-flight task even on failure; a failed or
        // cancelled load keeps the previous forecast. A successful load is handed to the location
        // thread, and the disposed check there drops results that arrive after dispose.
        onWeatherUpdateFinish = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                RsSystemContext.getInstance().dispatcher.checkThread()

                myWeatherUpdateTask = null
                val task = event.task as CacheRecordsTask
                if (!task.isSuccess) {
                    return
                }
                myThreadController.post {
                    if (myIsDisposed) return@post
                    cacheRecordsReady(task)
                }
            }
        }
    }

    /**
     * Clears every derived field first, so ranges from an earlier load never survive. The
     * long-term record is read before nowcasting, because the splice needs the long-term intervals
     * and longTermGmtRange. The hour grid is built last, because it starts after
     * myNowcastingEndIndex.
     */
    internal fun cacheRecordsReady(task: CacheRecordsTask) {
        myThreadController.checkThread()

        myGmtRange = null
        nowcastingGmtRange = null
        longTermGmtRange = null
        myHourGrid = null
        error = null
        myFinishTime = 0
        myForecastIntervals = ArrayList()
        myNowcastingEndIndex = -1

        // With neither record there is nothing to read, but listeners still get a change event for
        // the now empty forecast.
        if (task.nowcastingRecord == null && task.longtermRecord == null) {
            val event = DataEvent(Event.Companion.change, Any())
            onChange.dispatch(event)
            return
        }

        val longtermRecord = task.longtermRecord
        if (longtermRecord != null) {
            readLongterm(longtermRecord)
        }

        val nowcastingRecord = task.nowcastingRecord
        if (nowcastingRecord != null) {
            fillNowcasting(nowcastingRecord)
        }

        // Without a long-term record, the list can only hold nowcasting intervals, which the grid
        // skips anyway.
        if (task.longtermRecord != null) {
            buildHourGrid()
        }

        val event = DataEvent(Event.Companion.change, Any())
        onChange.dispatch(event)
    }

    /**
     * Accepts nowcasting only if every interval is exactly 15 minutes long and each one starts
     * where the previous one ended. On the first violation it returns before setting
     * nowcastingGmtRange, so lookups fall back to the long-term data alone.
     */
    private fun fillNowcasting(cacheRecord: WeatherCacheRecord?) {
        myThreadController.checkThread()
        val presentRecord = cacheRecord as ForecastWeatherRecord
        val presentIntervals = presentRecord.intervals
        if (presentIntervals.isEmpty()) {
            return
        }
        val first = presentIntervals[0]
        val last = presentIntervals[presentIntervals.size - 1]
        if (DateUtils.isUnset(first.start) || DateUtils.isUnset(last.end)) {
            AppConfig.recordException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }

        /**
         * Missing visibility values of nowcasting intervals are taken from the current weather.
         */
        val current = myLocation.weather!!.current
        val currentVisibilityValue = current.weather!!.visibility

        var prev: WeatherInterval? = null
        for (i in presentIntervals) {
            val currentLengthMs = i.end - i.start
            val nowcastingLengthMs: Long = (15 * 60000).toLong()
            if (currentLengthMs != nowcastingLengthMs) {
                CrashReporter.report("start", DateUtils.formatGmt(i.start))
                CrashReporter.report("end", DateUtils.formatGmt(i.end))
                CrashReporter.report("lengthMs", currentLengthMs)
                AppConfig.recordException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }
            if (prev != null && i.start != prev.end) {
                // now check if any interval is lost in nowcasting
                CrashReporter.report("start", DateUtils.formatGmt(i.start))
                CrashReporter.report("end", DateUtils.formatGmt(i.end))
                CrashReporter.report("lengthMs", currentLengthMs)
                AppConfig.recordException(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }
            prev = i

            val nowcastingVisibility = i.weather.visibility
            // Copies the current visibility only when the current value is provided, the interval
            // has no raw value of its own, and the interval starts at most an hour after the
            // current weather's update time. For example, with current weather updated at 12:00,
            // an interval starting at 12:45 gets the value and one starting at 13:15 does not.
            if (currentVisibilityValue.isProvided() && !nowcastingVisibility.raw.isProvided() && i.start - current.updateTime <= 3600000L) {
                nowcastingVisibility.set(currentVisibilityValue)
            }
        }

        nowcastingGmtRange = TimeRange(first.start, last.end)
        myNowcastingEndIndex = presentIntervals.size - 1
        // Without long-term data, nowcasting alone forms the whole forecast and range.
        if (longTermGmtRange == null) {
            myGmtRange = nowcastingGmtRange
            myForecastIntervals = presentIntervals
            return
        }

        // fill intervals starting with nowcasting intervals with `presentIntervals`
        // and fill tail with myForecastIntervals
        val forecastIntervals = ArrayList<WeatherInterval>(presentIntervals)

        // Long-term intervals that end before the nowcasting end are dropped. An interval that
        // straddles the nowcasting end is replaced by a new interval starting at the nowcasting
        // end. For example, with nowcasting ending at 13:00, a 12:00–15:00 interval becomes
        // 13:00–15:00, and longTermGmtRange.start moves to 13:00.
        for (wi in myForecastIntervals) {
            if (wi.end < last.end) continue
            var wi2: WeatherInterval? = null
            if (wi.start < last.end) {
                wi2 = WeatherInterval(wi)
                wi2.requestId = "forecast"
                wi2.updateTime = myLongtermUpdateTime
                wi2.start = last.end
                if (longTermGmtRange != null) {
                    longTermGmtRange!!.start = last.end
                }
            } else {
                wi2 = wi
            }
            forecastIntervals.add(wi2)
        }
        myForecastIntervals = forecastIntervals
    }

    /**
     * Pushes each long-term interval's index once for every hour boundary it spans. For example,
     * intervals 13:00–15:00 at index 4 and 15:00–18:00 at index 5 give the grid [4, 4, 5, 5, 5]. A
     * mismatch between the expected hour and the grid length is only reported. An interval
     * spanning more than 100 hours is left out of the grid, and throws when
     * DebugFlags.crashlyticsEnabled is set.
     */
    private fun buildHourGrid() {
        myThreadController.checkThread()
        val count = myForecastIntervals.size
        // Starts after the nowcasting block, because nowcasting times are resolved by
        // findFpIndexInNowcasting instead.
        var i = if (myNowcastingEndIndex != -1) myNowcastingEndIndex + 1 else 0
        if (myForecastIntervals.isEmpty()) return
        if (i >= myForecastIntervals.size) return

        val grid = ArrayList<Long>()
        myHourGrid = grid

        val firstGmt = myForecastIntervals[i].start
        val firstHourIndex = DateUtils.hourIndex(firstGmt)

        // Caps the list size at 500 intervals before any looping.
        if (!(count <= 500 && count >= 0)) throw IllegalStateException("forecastPointCount is too big, value=" + count)

        while (i < count) {
            val wi = myForecastIntervals[i]
            val start = wi.start
            val end = wi.end
            // An inverted interval stops the build, which leaves a shorter grid; times past its
            // end then find no interval.
            if (start > end) {
                CrashReporter.report("from", DateUtils.formatTime(start))
                CrashReporter.report("to", DateUtils.formatTime(end))
                AppConfig.recordException(IllegalStateException("forecast interval, from > to"))
                break
            }

            val startHourIndex = DateUtils.hourIndex(start)
            val endHourIndex = DateUtils.hourIndex(end)
            val nhours = endHourIndex - startHourIndex
            val hourIndex = startHourIndex - firstHourIndex
            if (hourIndex != grid.size.toLong()) {
                CrashReporter.report("expectedHourIndex", hourIndex)
                CrashReporter.report("grid.length", grid.size)
                AppConfig.recordException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            if (nhours > 100) {
                CrashReporter.report("nhours", nhours)
                CrashReporter.report("from", DateUtils.formatGmt(start))
                CrashReporter.report("to", DateUtils.formatGmt(end))
                CrashReporter.report("location", myLocation.id)
                CrashReporter.report("name", myLocation.info?.getName())
                val exception = IllegalStateException("nhours is too big")
                if (DebugFlags.crashlyticsEnabled) throw exception
                AppConfig.recordException(exception)
            } else {
                pushPointIndexToGrid(grid, nhours, i.toLong())
            }
            i++
        }
    }

    /**
     * Appends i nhours times; a zero or negative count adds nothing.
     */
    private fun pushPointIndexToGrid(grid: ArrayList<Long>, nhours: Long, i: Long) {
        myThreadController.checkThread()
        var hour: Long = 0
        while (hour < nhours) {
            grid.add(i)
            hour++
        }
    }

    /**
     * Relies on the 15-minute contiguous intervals that fillNowcasting verified, so the index is
     * the elapsed time divided by 15 minutes. For example, with the range starting at 12:00, the
     * time 12:40 gives 40 / 15 = 2. The range is half-open, so the exact end returns -1.
     */
    private fun findFpIndexInNowcasting(time: Long): Int {
        val range = nowcastingGmtRange ?: throw NullPointerException("range is null")
        val start = range.start
        val end = range.end
        if (time < start) {
            return -1
        }
        if (time >= end) {
            return -1
        }
        return ((time - start) / (INTERVAL_MINUTE_COUNT * 60000L)).toInt()
    }

    /**
     * Returns -1 when there is no long-term range or grid, or when the time falls outside the
     * grid.
     */
    private fun findFpIndexInHourGrid(time: Long): Int {
        val range = longTermGmtRange ?: return -1
        val grid = myHourGrid ?: return -1// nothing to search in
        val start = range.start
        // cut time to hour boundary
        val hoursStart = start / 3600000L * 3600000L
        val minutesFromStart = ((time - hoursStart) / 1000.0f / 60.0f).toDouble()
        // The floor rounds times just before hoursStart down to -1, so they are rejected rather
        // than mapped to entry 0.
        var hoursFromStart = Math.floor(minutesFromStart / 60.0).toInt()
        // limiting `hoursFromStart` coming from outside the range
        if (hoursFromStart < 0) return -1
        if (hoursFromStart > grid.size - 1) return -1
        return grid[hoursFromStart].toInt()
    }

    /**
     * A provider change rereads the cache, starts a non-manual network load, and points the auto
     * updater at the new request; locations without a main id are ignored.
     */
    private fun globalProviderChange() {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (myLocation.mainId == null) return
        val request = createRequest()
        updateWeather(request)
        loadWeather(false)
        myAutoUpdater.setRequest(request)
    }

    /**
     * The disposed flag is set first so already posted callbacks bail out. Removing the tick
     * listener means the timer can no longer flip the expired flag. The task cancel and the
     * unsubscribing run on the dispatcher, the thread that owns myWeatherUpdateTask and the
     * signals.
     */
    fun dispose() {
        myThreadController.checkThread()
        myIsDisposed = true
        // prevent expiration
        myExpirationTimer.tickSignal.remove(tickExpired)
        myExpirationTimer.stop()
        myAutoUpdater.dispose()
        RsSystemContext.getInstance().dispatcher.post {
            if (myWeatherUpdateTask != null) {
                myWeatherUpdateTask!!.cancel()
                myWeatherUpdateTask = null
            }
            WeatherManager.geti().onNewTask.remove(onWeatherLoadTaskLaunch)
            WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange)
            WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange)
        }
    }

    /**
     * Unlike globalProviderChange, this only rereads the cache and updates the auto updater; it
     * starts no network load.
     */
    fun locationChange() {
        RsSystemContext.getInstance().dispatcher.checkThread()
        val request = createRequest()
        updateWeather(request)
        myAutoUpdater.setRequest(request)
    }

    /**
     * The record's error is copied even when its weather was not loaded. On any early return
     * longTermGmtRange stays null, so fillNowcasting treats nowcasting as the whole forecast.
     */
    private fun readLongterm(cacheRecord: WeatherCacheRecord?) {
        myThreadController.checkThread()

        if (cacheRecord!!.error != null) {
            error = cacheRecord.error
        }

        val record = cacheRecord as ForecastWeatherRecord
        if (!record.isWeatherLoaded) return

        myLastResponseProviderId = record.sourceProviderId
        weatherLink = record.link
        myForecastIntervals = record.intervals
        if (myForecastIntervals.isEmpty()) {
            AppConfig.warning("myForecastIntervals are empty, skipped")
            return
        }

        myFinishTime = record.finish

        val first = myForecastIntervals[0]
        val last = myForecastIntervals[myForecastIntervals.size - 1]
        // A zero start or end leaves the intervals in the list but sets no ranges, so hour-grid
        // lookups return -1.
        if (first.start == 0L || last.end == 0L) {
            CrashReporter.report(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        longTermGmtRange = TimeRange(first.start, last.end)
        myGmtRange =
            TimeRange(longTermGmtRange!!.start, longTermGmtRange!!.end)
        // The update time drives expiration, which updateExpired recalculates right away.
        myLongtermUpdateTime = record.getUpdateTime()
        updateExpired()
    }

    /**
     * Returns the start of the local day in the location's time zone. Unless
     * DebugFlags.analyticsEnabled is set, it uses the forecast's first local time instead when
     * diffDays between that time and today exceeds 5, which covers a device clock set wrong.
     */
    fun createTodayDate(): Long {
        myThreadController.checkThread()
        val info = myLocation.info ?: throw NullPointerException("location.info is null")
        val tz = info.timeZone
        var today = DateUtils.startOfDay(tz)
        // May happen if year, day or month is setWrong on the computer
        val range = myGmtRange
        if (range != null && !DebugFlags.analyticsEnabled) {
            val firstLocal = DateUtils.gmtToLocal(range.start, tz)
            val n = DateUtils.diffDays(firstLocal, today)
            if (n > 5) {
                AppConfig.info("Date is setWrong on computer probably")
                today = firstLocal
            }
        }
        return today
    }

    /**
     * Calculates maximum forecast days available in local time.
     */
    fun findForecastDayCount(): Int {
        myThreadController.checkThread()
        val range = myGmtRange
        if (range != null) {
            var finish = finishTime
            if (finish == 0L) {
                finish = range.end
            }
            val info = myLocation.info ?: throw IllegalStateException("location.info is null")
            val tz = info.timeZone
            var finishLocal = DateUtils.gmtToLocal(finish, tz)
            val today = createTodayDate()
            if (DateUtils.hourOfDay(finishLocal) <= 15) {
                finishLocal -= 86400000L
            }
            val dayCount = DateUtils.diffDays(finishLocal, today).toInt() + 1
            return if (dayCount > 0) {
                dayCount
            } else 0
        }
        return 0
    }

    fun findForecastIntervalForGmt(time: Long): WeatherInterval? {
        myThreadController.checkThread()

        // Returns null for any time that findForecastPointIndexForGmt cannot map.
        val fpIndex = findForecastPointIndexForGmt(time)
        return if (fpIndex == -1) null else myForecastIntervals[fpIndex]
    }

    /**
     * Tries nowcasting first. A nowcasting index past the end of the list is reported and then
     * resolved through the hour grid, as is a time outside nowcasting. A gmt of 0 means an unset
     * time and returns -1.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        myThreadController.checkThread()

        if (gmt == 0L) {
            return -1
        }// error

        if (nowcastingGmtRange != null) {
            val nowcastingResult = findFpIndexInNowcasting(gmt)
            if (nowcastingResult > myForecastIntervals.size - 1) {
                CrashReporter.report("gmt", DateUtils.formatGmt(gmt))
                CrashReporter.report("result", nowcastingResult)
                CrashReporter.report("myForecastIntervals.size()", myForecastIntervals.size)
                CrashReporter.report("myForecastIntervals[0]", myForecastIntervals[0].toString())
                CrashReporter.report(
                    "myForecastIntervals[size - 1]",
                    myForecastIntervals[myForecastIntervals.size - 1].toString()
                )
                CrashReporter.report(
                    "myNowcastingGmtRange",
                    if (nowcastingGmtRange != null) nowcastingGmtRange!!.toString() else null
                )
                CrashReporter.report(IllegalStateException("Nowcasting index out of range"))
            } else if (nowcastingResult != -1) return nowcastingResult
        }

        return findFpIndexInHourGrid(gmt)
    }

    /**
     * Returns weather for the given moment.
     */
    fun findWeatherForGmt(gmt: Long): MomentWeather? {
        myThreadController.checkThread()

        return findForecastIntervalForGmt(gmt)?.weather
    }

    /**
     * Keeps intervals overlapping the window: an interval ending exactly at gmtFrom is excluded,
     * while one starting exactly at gmtTo is included.
     */
    fun findForecastIntervals(gmtFrom: Long, gmtTo: Long): List<WeatherInterval> {
        myThreadController.checkThread()
        return ListUtil.filter(myForecastIntervals, object : ListUtil.Condition<WeatherInterval>() {
            override fun condition(): Boolean {
                return item.end > gmtFrom && item.start <= gmtTo
            }
        })
    }

    /**
     * Only an actual change reaches the updater.
     */
    fun setAutoUpdate(value: Boolean) {
        myThreadController.checkThread()
        if (myIsAutoUpdate == value) return
        myIsAutoUpdate = value
        myAutoUpdater.setEnabled(value)
    }

    /**
     * onChange fires only when the flag actually changes value.
     */
    fun setExpired(value: Boolean) {
        myThreadController.checkThread()
        if (myIsExpired == value) return
        myIsExpired = value
        onChange.dispatch(DataEvent(Event.Companion.change, Any()))
    }

    /**
     * Clears the flag, then either arms the timer or expires at once. For example, an update 10
     * hours old gives an age of 36000 s and a delay of 14400 s, so the timer is set to 14401000
     * ms; the extra second lands the tick past the 14-hour mark. An update time in the future,
     * where ageSec is below 0, leaves the flag clear with no timer running. An age past 14 hours
     * expires immediately.
     */
    private fun updateExpired() {
        myThreadController.checkThread()
        setExpired(false)
        myExpirationTimer.stop()
        if (myLongtermUpdateTime == 0L) return
        val ageSec = ((DateUtils.now() - myLongtermUpdateTime) / 1000f).toLong()
        if (ageSec < 0) return
        val delaySec = EXPIRATION_AGE_SEC - ageSec
        val delayMs = delaySec * 1000
        if (delayMs < 0) {
            setExpired(true)
            return
        }
        myExpirationTimer.setDelay(delayMs + 1000)
        myExpirationTimer.start()
    }

    /**
     * The previous task is cancelled only when the new one reports its start, and the location's
     * weather is told about the new update at that same moment.
     */
    private fun updateWeather(request: WeatherRequest) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        val oldTask = myWeatherUpdateTask
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addOnce(object : Listener<Event> {
            override fun onEvent(e: Event?) {
                myLocation.weather!!.weatherUpdateStart((e as TaskEvent).task)
                if (oldTask != null && oldTask!!.isRunning) oldTask!!.cancel()
            }
        })
        task.start()
        myWeatherUpdateTask = task
    }

    /**
     * Reacts only to forecast records for this location's main id; any other cache change is
     * ignored.
     */
    private fun weatherChange(event: Event?) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (myIsDisposed) return

        if (myLocation.mainId == null) return
        val e = event as WeatherCache.WeatherChangeEvent
        val locationId = e.locationId
        val requestId = e.requestId
        if (!(locationId == myLocation.mainInfo?.getId() && requestId == "forecast")) return
        val request = createRequest()
        updateWeather(request)
    }

    /**
     * Forwards WeatherManager load tasks for this location's forecast to onNewTask listeners, and
     * drops tasks for other locations or request ids.
     */
    private fun weatherLoadTaskLaunch(event: Event?) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (myIsDisposed) return

        if (myLocation.mainId == null) return
        val task = (event as NewTaskEvent).task as WeatherLoadTask
        val request = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        if (!(Utils.equalsNullSafe(myLocation.mainInfo?.getId(), locationId) && requestId == "forecast")) return
        onNewTask.dispatch(NewTaskEvent(task))
    }

    /**
     * A manual load bypasses both the local and the server cache. If a task for the same location,
     * request id and provider already exists, it is returned as is, so the manual settings of this
     * request do not apply to it.
     */
    fun loadWeather(manual: Boolean): WeatherLoadTask {
        RsSystemContext.getInstance().dispatcher.checkThread()
        val request = createRequest()
        request.ignoreLocalCache = manual
        request.ignoreServerCache = manual
        request.manual = manual
        val task = WeatherManager.geti().findWeatherTask(request.locationId, "forecast", request.providerId)
        if (task != null) return task
        val newTask = WeatherLoadTask(request)
        newTask.start()
        return newTask
    }

    /**
     * Only the auto updater gets the new request; an update already in flight keeps its old delay.
     */
    fun setDownloadDelay(value: Long) {
        if (myDownloadDelay == value) return
        AppConfig.debug("ForecastWeather.setDownloadDelay(), delay=" + value + ", client=" + myLocation.clientItem)
        myDownloadDelay = value
        if (myLocation.mainId == null) return
        val request = createRequest()
        myAutoUpdater.setRequest(request)
    }

    /**
     * Provider id we assume will be used for forecast weather
     */
    fun resolveProviderId(): String? {
        return myLocation.locationManager!!.resolveProviderId(myLocation.mainId, "forecast")
    }

    /**
     * Only marks the location's delta; the new id is used by later requests and CacheRecordsTask
     * instances.
     */
    fun setMainProviderId(value: String?) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (Utils.equalsNullSafe(myMainProviderId, value)) return
        myMainProviderId = value
        myLocation.delta.all = true
    }

    /**
     * Read at the next CacheRecordsTask start, where it replaces the long-term record with one
     * parsed from this JSON.
     */
    fun setDebugJson(json: JSONObject?) {
        myDebugJson = json
        myLocation.delta.all = true
    }

    /**
     * Starts from the containing interval's temperature and, when a next interval exists, passes
     * the elapsed fraction to interpolate with the next temperature. For example, at 12:15 within
     * 12:00–13:00 the fraction is 0.25. Returns NaN when no interval covers the time.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        myThreadController.checkThread()

        val wi = findForecastIntervalForGmt(gmt)
        if (wi != null) {
            val w = wi.weather
            val result = myTempYoNumber
            result.value = w.temperature.value
            val wi2 = wi.next
            if (wi2 != null) {
                // interpolation
                val w2 = wi2.weather
                var timeFraction = ((gmt - wi.start).toFloat()) / (wi.end - wi.start).toFloat()
                result.interpolate(w2.temperature, timeFraction)
            }
            return result.value
        }
        return java.lang.Float.NaN
    }


    /**
     * Throws when the location has no main id, which is why the event handlers check mainId before
     * calling it.
     */
    fun createRequest(): WeatherRequest {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (myLocation.mainId == null) throw IllegalArgumentException("myLocation.mainId is null")
        val id = myLocation.mainId
        return createRequest(id)
    }

    /**
     * Every request is tagged "forecast" and carries the chosen main provider, the download delay
     * and the client item.
     */
    private fun createRequest(id: String?): WeatherRequest {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (id == null) throw IllegalArgumentException("locationId is null")
        val request = myLocation.locationManager!!.createWeatherRequest(id, "forecast", myMainProviderId)
        request.downloadDelay = myDownloadDelay
        request.clientItem = myLocation.clientItem
        return request
    }

    /**
     * Returns "no" when the forecast has no intervals.
     */
    fun toStringFirstPoint(): String {
        myThreadController.checkThread()

        if (!have()) return "no"
        val wi = myForecastIntervals
        var result = "provider=" + myLastResponseProviderId + "\nexpired=" + isExpired
        if (!wi.isEmpty()) {
            result += "\nfirst point\n" + wi[0].toString()
        }
        return result
    }

    override fun toString(): String {
        val result = StringBuilder()
        result.append("provider=" + myLastResponseProviderId + "\nexpired=" + isExpired + "\n")
        val n = myForecastIntervals.size
        for (i in 0..n - 1) {
            val wi = myForecastIntervals[i]
            result.append(i)
            result.append("  ")
            result.append(wi.toStringShallow())
            result.append("\n\n")
        }
        return result.toString()
    }


    /**
     * Captures the location's ids, provider ids and client item when it is created, so the
     * in-flight load uses those values even if the location changes meanwhile. It loads the
     * long-term record, then optionally the nowcasting record, and then finishes; the host reads
     * both public records only after a successful finish.
     */
    internal class CacheRecordsTask(private val myHost: ForecastWeather, val myRequest: WeatherRequest) : Task2() {
        var longtermRecord: WeatherCacheRecord? = null
        var nowcastingRecord: WeatherCacheRecord? = null
        private val myLocationManager: LocationManager
        private val myResolvedId: String
        private val myClientItem: String?
        private val myIsGeoLocation: Boolean
        private val myProviderId: String?
        private val myCurrentProviderId: String?
        private val myForecastProviderId: String?
        private var myDebugJson: JSONObject? = null

        init {
            val location = myHost.myLocation
            myLocationManager = location.locationManager!!
            myResolvedId = location.mainInfo?.getId() ?: throw NullPointerException("mainInfo is null")
            myClientItem = location.clientItem
            myIsGeoLocation = location!!.isMainGeoLocation
            myProviderId = myHost.myMainProviderId
            myCurrentProviderId = location!!.locationManager!!.findProviderId(location!!.mainId, "current")
            myForecastProviderId = location!!.locationManager!!.findProviderId(location!!.mainId, "forecast")
        }

        /**
         * A cancelled task returns without finishing. A disposed location ends the task with an
         * error, so the host's callback sees a failure and keeps its old data.
         */
        private fun mainRecordsReady() {
            RsSystemContext.getInstance().dispatcher.checkThread()

            if (isCancelled) {
                return
            }

            if (myHost.myLocation.isDisposed) {
                errorFinish(AppException("error", LocaleManager.translate("Error")))
                return
            }

            done()
        }

        /**
         * When debug JSON is set, it replaces the loaded record. A clone is stored rather than the
         * cache's own record. The nowcasting request uses the loaded record's locationId, or
         * myResolvedId when nothing was loaded.
         */
        internal fun onLongtermRecordReady(record: WeatherCacheRecord?) {
            RsSystemContext.getInstance().dispatcher.checkThread()

            var record = record
            if (myDebugJson != null) {
                AppConfig.debug("myDebugJson is not null")
                record = ForecastWeatherRecord("debug", "debug", "debug")
                record.readWeatherJson(myDebugJson!!)
            }

            longtermRecord = null
            var providerId = myResolvedId
            if (record != null) {
                longtermRecord = WeatherCacheRecord.clone(record)
                providerId = record!!.locationId
            }

            // Nowcasting is fetched only when the current provider is "foreca-nowcasting" or the
            // forecast provider is "foreca"; otherwise the task finishes with just the long-term
            // record.
            if ("foreca-nowcasting" != myCurrentProviderId && "foreca" != myForecastProviderId) {
                mainRecordsReady()
                return
            }

            requestNowcastingRecord(providerId)
        }

        /**
         * The task finishes whether or not the nowcasting load returns a record; a null record
         * leaves nowcastingRecord null.
         */
        private fun requestNowcastingRecord(providerId: String?) {
            RsSystemContext.getInstance().dispatcher.checkThread()
            val request = myLocationManager!!.createWeatherRequest(providerId, "nowcasting", myProviderId)
            request.clientItem = myClientItem
            val cacheLoadTask = WeatherCacheRecordLoadTask(request)
            cacheLoadTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(e: TaskEvent) {
                    val record = cacheLoadTask.record
                    if (record != null) {
                        nowcastingRecord = WeatherCacheRecord.clone(record!!)
                    }
                    mainRecordsReady()
                }
            }
            cacheLoadTask.start()
        }

        /**
         * The debug JSON is captured at start. A geolocated location first tries the best
         * transient forecast record and falls back to the cache only when none is found.
         */
        override fun doStart() {
            RsSystemContext.getInstance().dispatcher.checkThread()
            myDebugJson = myHost.myDebugJson
            val cache = WeatherManager.geti().getCache()
            if (myIsGeoLocation) {
                myLocationManager!!.findBestTransientWeatherRecord(
                    true,
                    "forecast",
                    object : WeatherCacheRecord.Callback { override fun run(cachedRecord: WeatherCacheRecord?) {
                    // fall back to the cache when no transient record is found
                    if (cachedRecord != null) {
                        onLongtermRecordReady(cachedRecord)
                    } else {
                        cache.asyncRequestRecord(
                            myRequest,
                            object : WeatherCacheRecord.Callback {
                                override fun run(record: WeatherCacheRecord?) {
                                    onLongtermRecordReady(record)
                                }
                            })
                    }
                } })
            } else {
                cache.asyncRequestRecord(
                    myRequest,
                    object : WeatherCacheRecord.Callback {
                        override fun run(record: WeatherCacheRecord?) {
                            onLongtermRecordReady(record)
                        }
                    })
            }
        }
    }

    companion object {
        /**
         * 14 hours is 50400 seconds, measured from the long-term record's update time.
         */
        private val EXPIRATION_AGE_SEC = (3600 * 14).toLong() // 14 hours
        /**
         * Must match the 15-minute length that fillNowcasting accepts, because
         * findFpIndexInNowcasting divides by it.
         */
        private val INTERVAL_MINUTE_COUNT = 15
    }
}
