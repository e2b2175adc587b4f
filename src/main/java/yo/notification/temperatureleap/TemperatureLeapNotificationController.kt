/*
 * Runs a once-a-day check of whether tomorrow's forecast for the home location differs sharply
 * from the same hours a day earlier, and posts a notification if it does. start subscribes to
 * settings and location changes and enables the controller, which sets an exact alarm for a random
 * moment between 13:00 and 15:00 home time. onAlarm enqueues a WorkManager chain: a weather
 * update, then a notification worker. performCheck gates through canCheck, finds the biggest
 * change with findLeap and compares rounded temperatures against the threshold. The result path
 * shows the notification and sets an alarm that clears it at 01:00, and most paths record the
 * check and reschedule.
 */
package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import app.core.AppConfig
import app.core.DeviceFlags
import app.core.RsSystemContext
import rs.core.android.util.AlarmHelper
import rs.core.android.util.NotificationHelper
import app.i18n.LocaleManager
import app.signal.DataEvent
import support.core.CrashReporter
import support.core.DebugFlags
import app.event.Event
import app.event.Listener
import s.a.i0.time.DateUtils
import rs.lib.util.Utils
import yo.activity.MainProxyIntentFactory
import yo.app.R
import yo.host.Host
import yo.host.settings.HostPreferences
import yo.host.settings.HostSettings
import yo.host.settings.theme.ThemePalette
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManagerDelta
import yo.lib.model.repository.Options
import yo.widget.helper.WidgetViewHelper

/**
 * start must run first: scheduleNextCheck and onAlarm return early, canCheck refuses, and
 * enqueueWorker and forceCheck fail their check while started is false.
 */
class TemperatureLeapNotificationController(private val myContext: Context) {
    private val myLocationManager = Host.getInstance().model.locationManager
    /**
     * Private Location tied to the shared location manager and pointed at home. forceCheck
     * re-points it at the selected location and performCheck points it back, so findLeap reads
     * whichever location it currently holds.
     */
    val location: Location by lazy {
        val location = Location(myLocationManager, "temperatureNotification")
        location.select("#home")
        location
    }
    private var started = false
    private val handler: Handler = RsSystemContext.getInstance().handler
    /**
     * Home id captured at start. onLocationChanged uses its null-ness to detect the first time a
     * home becomes fixed.
     */
    private var fixedHomeId: String? = null
    /**
     * Set by forceCheck. While it is true, canCheck skips the enabled, home, silence-hour and
     * once-a-day gates, the threshold drops to 1, and a shown notification does not record the
     * check time.
     */
    private var manualCheck = false
    /**
     * Mirrors the settings flag last applied by updateControllerState. It starts false, so a
     * disabled setting at start changes nothing.
     */
    private var enabled = false
    /**
     * When true, the next check is one hour after the current home time, and the silence-hour,
     * seeding and once-a-day gates are skipped.
     */
    private var testMode: Boolean = false


    private fun cancelNotification() {
        val manager = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(TemperatureLeapNotificationController.NOTIFICATION_ID)
    }


    /**
     * Rebuilds the same PendingIntent as scheduleNextCheck (same receiver, request code and
     * flags), which is what lets AlarmManager.cancel match the pending check alarm.
     */
    private fun cancelAlarm() {
        val intent =  createCheckIntent(myContext)
        val alarmManager = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
    }


    /**
     * Storing now first makes isCheckedToday true, so the following scheduleNextCheck pushes the
     * alarm into tomorrow's 13:00–15:00 window and verifyNextCheckTime sees different days.
     */
    private fun markCheckPerformed() {
        HostPreferences.setLong(PREF_LAST_CHECK_TIME, System.currentTimeMillis())
        scheduleNextCheck()
    }

    /**
     * Covers tomorrow from hour 6 to hour 23.99 local time, converted to GMT. Each interval in
     * that index range is paired with the interval covering 24 hours before its start, and the
     * pair with the largest change is kept. Returns null without location info or when no pair has
     * both temperatures.
     */
    private fun findLeap(): LeapInfo? {
        val info = location.info ?: return null
        // tomorrow in the location's time zone
        var date = DateUtils.getLocalTime(info.timeZone) + 86400000L
        val timeFrom = DateUtils.timeAt(date, AFTER_MID_NIGHT_HOUR)
        val timeTo = DateUtils.timeAt(date, BEFORE_MID_NIGHT_HOUR)
        val timeFromGmt = DateUtils.localToGmt(timeFrom, info.timeZone)
        val timeToGmt = DateUtils.localToGmt(timeTo, info.timeZone)
        var worst: LeapInfo? = null
        val forecastWeather = location.weather.forecast
        var i =
            forecastWeather.findForecastPointIndexForGmt(timeFromGmt)
        // A window start before the first forecast point gives -1, so scanning starts from the
        // first interval instead.
        if (i == -1) {
            i = 0
        }
        // If the window end is not found this is -1, so the loop never runs and null is returned.
        val iFinish  =
            forecastWeather.findForecastPointIndexForGmt(timeToGmt)

        var intervals = forecastWeather.forecastIntervals
        while (i <= iFinish) {
            val today = intervals.get(i)
            val timeGmt = today.start
            val yesterdayTimeGmt = timeGmt - 86400000L
            val yesterdayInterval = forecastWeather.findForecastIntervalForGmt(yesterdayTimeGmt)
            if (yesterdayInterval != null) {
                val yesterday = LeapTemperatureUtils.getTemperature(yesterdayInterval);
                if (yesterday != null) {
                    var todayTemp = LeapTemperatureUtils.getTemperature(today)
                    if (todayTemp != null) {
                        // The first usable pair always becomes worst. Later pairs replace it only
                        // when their change is strictly greater than the stored delta.
                        if (worst == null || abs(todayTemp - yesterday) > worst.delta) {
                            worst = LeapInfo(timeGmt, todayTemp, yesterdayTimeGmt, yesterday);
                        }
                    }
                }
            }
            if (i == iFinish) {
                break;
            }
            i++;
        }

        return worst;
    }

    private fun getHomeTime(): Long {
        return getHomeInfo().getTime()
    }

    private fun getHomeInfo(): LocationInfo {
        val locationId = myLocationManager.resolveHomeId()
        val info: LocationInfo = LocationInfoCollection.geti()[locationId]
        return info
    }

    /**
     * Example: at 10:00 home time with no check today, the result is today's midnight plus 13
     * hours plus a random 0–2 hours, such as 14:12. At 16:00, or at 10:00 after today's check, a
     * day is added first, so the result falls tomorrow. The local time is converted to GMT for the
     * alarm.
     */
    private fun computeNextCheckTime(): Long {
        val homeTime = getHomeTime()
        val hour = DateUtils.hourOfDay(homeTime)
        var time = getHomeTime()
        // move to tomorrow when today is already checked or today's window has passed
        if (!testMode && isCheckedToday() || hour >= 15) {
            time += 86400000L
        }
        // random moment between 13:00 and 15:00 local time
        time = DateUtils.startOfDay(time) + 46800000L
        time += (Math.random() * 7200000L).toLong()
        if (testMode) {
            time = homeTime + 3600000L
        }
        if (DebugFlags.analyticsEnabled) {
            val timeText = "now ${DateUtils.dateTimeToISOString(homeTime)} check at ${DateUtils.dateTimeToISOString(time)}"
            AppConfig.log("TemperatureLeapNotificationController", "getNextCheckTimeGmt: $timeText")
        }
        return DateUtils.localToGmt(time, getHomeInfo().timeZone)
    }

    /**
     * On the very first run the last check time is seeded with now. isCheckedToday is then true
     * that day, so the first real check lands tomorrow.
     */
    private  fun initLastCheck() {
        if (!testMode && HostPreferences.getLong(PREF_LAST_CHECK_TIME, 0) == 0L) {
            HostPreferences.setLong(PREF_LAST_CHECK_TIME, System.currentTimeMillis())
        }
    }

    /**
     * Compares day numbers of the stored last check and now. A stored 0 (never checked) is a
     * different day, so the result is false.
     */
    private fun isCheckedToday(): Boolean {
        if (testMode) {
            return false
        }
        var checkTime = HostPreferences.getLong(PREF_LAST_CHECK_TIME, 0)
        var day1 = DateUtils.dayNumber(checkTime)
        var day2 = DateUtils.dayNumber(DateUtils.now())
        return day1 == day2
    }

    private fun isHomeSet(): Boolean {
        return myLocationManager.getFixedHomeId() != null;
    }


    /**
     * Returns false only from 13:00 up to, but not including, 15:00 home time, the window
     * computeNextCheckTime aims at. For example, 14:59 is allowed and 15:00 is silence.
     */
    private fun isSilenceHours(): Boolean {
        if (manualCheck) {
            return false
        }
        if (testMode) return false;
        val hour = DateUtils.hourOfDay(getHomeTime())
        return !(hour < 15 && hour >= 13)
    }


    /**
     * Undoes everything enabling set up: the shown notification, the pending check alarm and the
     * queued worker chain.
     */
    private fun disable() {
        enabled = false
        cancelNotification()
        cancelAlarm()
        WorkManager.getInstance(myContext).cancelUniqueWork("temperature_change_check")
    }


    /**
     * Any earlier alarm is dropped first. Without a fixed home nothing is scheduled, and
     * onLocationChanged schedules later once a home is fixed.
     */
    private fun enable() {
        enabled = true
        cancelAlarm()
        if (!isHomeSet()) {
            AppConfig.log("TemperatureLeapNotificationController", "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }


    private fun onControllerStateChange() {
        updateControllerState()
    }

    private fun reportTvMisuse() {
        if (DeviceFlags.isTv) {
            CrashReporter.report(IllegalStateException("Leap notification NOT allowed on TV"))
        }
    }


    /**
     * Example: at 14:00 home time, start of the next day plus one hour gives 01:00 tomorrow,
     * converted to GMT. An RTC alarm does not wake the device, so the cancel may arrive later,
     * when the device next wakes.
     */
    private fun scheduleNotificationCancel() {
        val alarmManager = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(myContext, CancelNotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(myContext, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // 01:00 local time of the next day
        val cancelTime = DateUtils.localToGmt(DateUtils.startOfDay(getHomeTime() + 86400000L) + 3600000L, getHomeInfo().timeZone)
        if (DebugFlags.logEnabled) {
            AppConfig.log("TemperatureLeapNotificationController", "scheduleNotificationCancel: after ${DateUtils.toSecondsString(cancelTime - System.currentTimeMillis())}")
        }

        alarmManager.set(AlarmManager.RTC, cancelTime, pendingIntent)
    }


    /**
     * KEEP under the unique name ignores a new enqueue while a chain of that name is pending,
     * which is why forceCheck cancels first. The weather update waits a second and for a network
     * connection, then retries with exponential backoff from 5 minutes. The notification worker
     * runs only after it succeeds.
     */
    private fun enqueueWorker() {
        check(started)
        AppConfig.logInfo("TemperatureLeapNotificationController", "enqueue: after %d sec", 1L)
        val manager = WorkManager.getInstance(myContext);
        val constraints = Constraints.Builder()
        constraints.setRequiredNetworkType(NetworkType.CONNECTED)
        val constraint = constraints.build()
        val data = Data.Builder()
        data.putString("reason", "temperatureLeapCheck");
        val data2 = data.build()
        val weatherUpdateRequest = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(1000, TimeUnit.MILLISECONDS)
            .setConstraints(constraint)
            .setInputData(data2)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                5L,
                TimeUnit.MINUTES
            )
            .build()

         val notificationRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build();
        manager
            .beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, weatherUpdateRequest)
            .then(notificationRequest)
            .enqueue()
    }


    /**
     * Acts only when the setting differs from the stored flag, so repeated option-change events
     * with the same value do nothing.
     */
    private fun updateControllerState() {
        val e = HostSettings.isTemperatureChangeNotificationEnabled()
        if (enabled == e) {
            return
        }
        AppConfig.logInfo("TemperatureLeapNotificationController", "updateControllerState: enabled=%b", e)
        if (!e) {
            disable()
            return
        }
        enable()
    }

    //=================================================
    //
    // interface
    //
    //=================================================

    fun performCheck() {
        // When canCheck refuses, markCheckPerformed still runs: it records now and sets the next
        // alarm, so the day counts as checked.
        reportTvMisuse()
        if (!canCheck()) {
            markCheckPerformed()
            return
        }

        val info = location.info
        if (info == null) {
            if (DebugFlags.analyticsEnabled) {
                // Debug builds throw here; release builds only record the check and continue.
                throw IllegalStateException("Location info NOT available")
            }
            markCheckPerformed()
            return
        }

        val leapInfo = findLeap()
        val timeZone = info.timeZone
        var worstGmt: Long
        if (DebugFlags.analyticsEnabled && leapInfo != null) {
            worstGmt = leapInfo.time
            val worstTime = DateUtils.gmtToLocal(worstGmt, timeZone)
            val todayGmt = leapInfo.prevTime
            val todayTime = DateUtils.gmtToLocal(todayGmt, timeZone)
            AppConfig.log("TemperatureLeapNotificationController", "performTemperatureLeapCheck: found leap at ${DateUtils.dateTimeToISOString(worstTime)} temp = ${leapInfo?.temp}, today at ${DateUtils.dateTimeToISOString(todayTime)} temp = ${leapInfo?.prevTemp}, ")
        }


        // The stored setting is read as a long and narrowed to Int. A manual check uses 1, so
        // almost any change notifies.
        val leapThreshold = Host.getInstance().settings.getLongValue("temperature_leap_threshold").toInt()
        val threshold = if (this.manualCheck) 1 else leapThreshold

        // Example: prevTemp 12.4 and temp 17.6 round to 12 and 18, a change of 6, which meets a
        // threshold of 5.
        val exceedsThreshold = leapInfo != null && exceedsThreshold(leapInfo.prevTemp, leapInfo.temp, threshold)

        if (!exceedsThreshold) {
            markCheckPerformed()
            return
        }

        var b = NotificationContentBuilder()
        b.setForecast(leapInfo)
        b.setTimeLabel(location.info?.formatTitle() ?: "")
        b.setTomorrowTemp(timeZone)
        var content = b.build()
        showLeapNotification(content)
        // Queues the 01:00 removal so the notification does not stay past the next day.
        scheduleNotificationCancel()

        if (!manualCheck) {
            markCheckPerformed()
        }

        // After a manual check the private location returns to home, and manualCheck clears 5
        // seconds later on the shared handler, so the normal gates apply again.
        if (manualCheck) {
            location.select("#home")
            handler.postDelayed(object : Runnable {
                    override fun run() {
                        manualCheck = false;
                    }
                },
                5000
            )
        }
    }


    /**
     * The alarm reuses the intent that cancelAlarm matches, so a new schedule replaces the
     * previous check alarm. The formatted time is stored only with logging on, and canCheck
     * reports it when a second check arrives on the same day.
     */
    fun scheduleNextCheck() {
        AppConfig.log("TemperatureLeapNotificationController", "scheduleNextCheck")

        reportTvMisuse()

        if (!started) {
            return
        }

        val time = computeNextCheckTime()
        val pendingIntent = createCheckIntent(myContext);
        AlarmHelper.scheduleExact(myContext, time, pendingIntent);
        verifyNextCheckTime(time)
        if (DebugFlags.logEnabled) {
            HostPreferences.setString(PREF_NEXT_CHECK_DATE, formatTime(time))
        }
    }

    /**
     * started must be set before updateControllerState, because enable reaches scheduleNextCheck,
     * which returns early while not started.
     */
    fun start() {
        AppConfig.log("TemperatureLeapNotificationController", "start")
        started = true
        Options.getRead().onChange.add(object : Listener<Any> {
                override fun onEvent(e: Any?) {
                    onControllerStateChange()
                }
            })
        this.fixedHomeId = this.myLocationManager.getFixedHomeId();
        myLocationManager.onChange.add(object : Listener<Event> {
                override fun onEvent(e: Event?) {
                    if (e == null) return
                    onLocationChanged(e)
                }
            })
        this.initLastCheck()
        updateControllerState()
    }

    /**
     * Works only with analytics enabled. It checks the currently selected location instead of
     * home, bypasses the gates through manualCheck, and cancels any queued chain so KEEP does not
     * drop the new one.
     */
    fun forceCheck() {
        check(started)
        if (!DebugFlags.analyticsEnabled) {
            return
        }
        val selectedId = myLocationManager.selectedId
        location.select(selectedId)
        manualCheck = true;
        WorkManager.getInstance(myContext).cancelUniqueWork("temperature_change_check");
        enqueueWorker();
    }

    /**
     * Gates in order: not started refuses, a manual check passes, then enabled, a fixed home, the
     * 13:00–15:00 window and once per day must each hold. A repeated same-day check also reports
     * the stored next check date.
     */
    fun canCheck(): Boolean {
        if (!started) {
            return false
        }
        if (manualCheck) {
            return true;
        }

        Utils.assertTrue(enabled, "Controller disabled")
        if (!enabled) {
            return false
        }

        val homeSet = isHomeSet()
        Utils.assertTrue(homeSet, "Home location NOT set")
        if (!homeSet) {
            return false
        }

        if (isSilenceHours()) {
            AppConfig.log("TemperatureLeapNotificationController", "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }

        val checkedToday = isCheckedToday()
        Utils.assertFalse(checkedToday, "Check already performed today")
        if (checkedToday) {
            val nextCheckInfo = HostPreferences.getString(PREF_NEXT_CHECK_DATE)
            CrashReporter.report(PREF_NEXT_CHECK_DATE, nextCheckInfo)
            CrashReporter.report(IllegalStateException("Check already performed today"))
            return false;
        }

        return true
    }

    /**
     * Only enqueues the worker chain; the check itself happens after the weather update.
     */
    fun onAlarm() {
        AppConfig.log("TemperatureLeapNotificationController", "onAlarm")
        reportTvMisuse()
        if (!started) {
            return
        }
        enqueueWorker();
    }


    /**
     * Only the first change from no fixed home to a fixed home reschedules. Later home changes
     * keep the existing alarm, and a disabled controller just records the id.
     */
    fun onLocationChanged(event: Event) {
        val onLocation = isHomeSet()
        if (!onLocation) {
            return
        }
        // The event must be a DataEvent carrying a LocationManagerDelta, otherwise the cast
        // throws.
        val delta = (event as DataEvent).data as LocationManagerDelta

        if (!delta.home) {
            return
        }

        AppConfig.log("TemperatureLeapNotificationController", "onLocationManagerChange: home changed");
        val locationManager = this.myLocationManager
        if (this.fixedHomeId == null && locationManager.getFixedHomeId() != null) {
            this.fixedHomeId = locationManager.getFixedHomeId()
            if (!enabled) {
                return
            }
            this.scheduleNextCheck()
        }
    }

    /**
     * The next check must fall on a different day number than the last recorded check. Otherwise
     * both times and an exception are reported, and the alarm stays as scheduled.
     */
    private fun verifyNextCheckTime(time: Long) {
        var checkTime = HostPreferences.getLong(PREF_LAST_CHECK_TIME, 0)
        var day1 = DateUtils.dayNumber(checkTime)
        val ok = day1 != DateUtils.dayNumber(time)
        Utils.assertTrue(ok, "Invalid next check time")
        if (!ok) {
            CrashReporter.report("last_check_at", formatTime(checkTime))
            CrashReporter.report("next_check_at", formatTime(time))
            CrashReporter.report(Exception("Invalid next check time"))
            return
        }

    }


    /**
     * FLAG_UPDATE_CURRENT with the same receiver and request code yields a matching PendingIntent
     * each time, which both scheduling and cancelling rely on.
     */
    private fun createCheckIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return pendingIntent;
    }


    /**
     * Formats a GMT time in the home location's zone, with "??" when formatting yields null.
     */
    private fun formatTime(time: Long): String {
        val homeInfo = getHomeInfo()
        val resolved = DateUtils.gmtToLocal(time, homeInfo.timeZone)
        return DateUtils.dateTimeToISOString(resolved) ?: "??"
    }


    /**
     * Creates the channel with high importance on every show. Palette colors apply only when the
     * notification theme defines them. The tap intent carries the home location id and the time
     * text, and an analytics event is logged last.
     */
    private fun showLeapNotification(d: NotificationContent) {
        AppConfig.log("TemperatureLeapNotificationController", "showLeapNotification: $d")
        NotificationHelper.createChannel(
            myContext,
            CHANNEL_ID,
            LocaleManager.translate("Sudden warming or cooling"),
            null,
            NotificationManager.IMPORTANCE_HIGH
        )
        val manager = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
        val builder = NotificationCompat.Builder(myContext, CHANNEL_ID)
        builder.setAutoCancel(true)
        builder.setChannelId(CHANNEL_ID)
        builder.setSmallIcon(d.iconRes)
        val remoteView = RemoteViews(myContext.packageName, R.layout.temperature_leap_notification)
        // `!!` throws if no notification theme is set.
        val themeId = HostSettings.getNotificationTheme()!!
        val palette = ThemePalette.ofStyle(themeId)
        var color = palette.backgroundColor
        if (color != null) {
            WidgetViewHelper.setBackgroundColor(remoteView, R.id.background, color)
        }

        remoteView.setImageViewResource(R.id.icon, d.badgeRes)
        WidgetViewHelper.setImageColor(remoteView, R.id.icon, d.color)
        remoteView.setTextViewText(R.id.top, d.topText)
        color = palette.textColor
        if (color != null) {
            remoteView.setTextColor(R.id.top, color.toInt())
        }
        val intent = MainProxyIntentFactory.createProxyIntent(myContext)
        intent.addCategory("temperature_leap_notification")
        intent.putExtra("locationId", myLocationManager.resolveHomeId())
        intent.putExtra("time", d.timeText)
        builder.setContentIntent(PendingIntent.getActivity(myContext, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        remoteView.setTextViewText(R.id.bottom, d.bottomText)
        color = palette.accentColor
        if (color != null) {
            remoteView.setTextColor(R.id.bottom, color.toInt())
        }
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentTitle(d.topText)
        builder.setContentText(d.bottomText)
        builder.setCustomContentView(remoteView)
        manager.notify(NOTIFICATION_ID, builder.build())
        val bundle = Bundle()
        RsSystemContext.getInstance().analytics.logEvent("temperature_leap_notification", bundle)
    }



    companion object {
        /**
         * Shared with CancelNotificationReceiver so its cancel removes this notification.
         */
        const val NOTIFICATION_ID = 33;
        private val CHANNEL_ID = "temperature_notification";
        val PREF_NEXT_CHECK_DATE = "nextTemperatureLeapCheckDate"
        /**
         * Holds milliseconds from System.currentTimeMillis, or 0 until initLastCheck seeds it.
         */
        val PREF_LAST_CHECK_TIME = "lastTemperatureLeapCheckGmt"
        /**
         * Fractional local hours of tomorrow passed to DateUtils.timeAt to bound the span findLeap
         * scans.
         */
        private val AFTER_MID_NIGHT_HOUR: Float = 6f
        private val BEFORE_MID_NIGHT_HOUR: Float = 23.99f

        /**
         * Rounds each temperature to the nearest integer before taking the difference, so 12.4
         * against 16.5 counts as 12 against 17, a change of 5 rather than 4.1. A change equal to
         * the threshold counts as exceeding it.
         */
        fun exceedsThreshold(
            prevTemp: Float,
            temp: Float,
            threshold: Int
        ): Boolean {
            val prevTempRounded = prevTemp.roundToInt()
            val todayTempRounded = temp.roundToInt()
            var delta = abs(todayTempRounded - prevTempRounded)
            val result = delta >= threshold;
            return result;
        }

    }
}
