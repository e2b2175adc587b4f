/*
 * Keeps a location model whose main-dispatcher data is mirrored onto the thread that created it.
 * select() runs on the main dispatcher: it resolves the id through LocationManager, takes the
 * cached LocationInfo and posts a sealed snapshot to threadController, copying it first when that
 * thread is not the main one. The posted task sets id, resolvedId, info and the geo flags, then
 * apply() publishes the accumulated LocationDelta through onChange. Listeners on the main info, on
 * LocationManager (only while home is selected) and on weather feed later changes through the same
 * post-then-apply path. Members named main* are read only on the main dispatcher and the rest only
 * on threadController's thread.
 */
package yo.lib.model.location

import support.core.CrashReporter

import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import app.core.AppConfig
import app.core.RsSystemContext
import app.signal.DataEvent
import app.signal.Signal
import support.core.Task2
import app.astro.events.MoonPhaseCalculator
import app.event.Event
import app.event.Listener
import app.core.support.thread.DispatchQueueRegistry
import app.core.support.thread.ThreadController
import rs.lib.util.Utils
import yo.lib.model.location.weather.LocationWeather
import yo.lib.model.location.weather.LocationWeatherDelta

class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {
    private var myDelta: LocationDelta? = null
    private var myIsListeningHomeChange: Boolean = false

    /**
     * Created on first access; apply() sets myDelta to null, so flags set afterwards start a fresh
     * delta that collects changes until the next apply().
     */
    val delta: LocationDelta
        get() = myDelta ?: LocationDelta().also { myDelta = it }

    /**
     * Ссылка на location info из локального кэша. Используется всегда
     */
    var mainInfo: LocationInfo? = null
        get() {
            RsSystemContext.getInstance().dispatcher.checkThread()
            return field
        }
        private set

    /**
     * Captured from LocationManager's geo location info on the main dispatcher and written on the
     * owner thread; seasonId prefers it only while isGeoLocation is true.
     */
    private var geoLocationSeasonId: String? = null
    /**
     * Сигнал об изменении любых данных об этом элементе
     */
    @JvmField
    val onChange = Signal<Event>()

    @JvmField
    val name: String = clientItem

    var info: LocationInfo? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    var isGeoLocation: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        private set

    var id: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    /**
     * Bound to the dispatch queue current at construction, so building a Location on a thread
     * without one throws NullPointerException.
     */
    val threadController: ThreadController = DispatchQueueRegistry.getCurrent()
            ?: throw NullPointerException("threadController is null")

    @JvmField
    val weather = LocationWeather(this)

    /**
     * Checked by posted tasks and listeners, so work queued before dispose() does nothing, except
     * that select() still runs its callback.
     */
    var isDisposed = false

    var isStubLocation: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        private set

    var isMainGeoLocation: Boolean = false
        get() {
            RsSystemContext.getInstance().dispatcher.checkThread()
            return field
        }
        private set

    var mainId: String? = null
        get() {
            RsSystemContext.getInstance().dispatcher.checkThread()
            return field
        }
        private set

    var resolvedId: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    val mainResolvedId: String?
        get() {
            RsSystemContext.getInstance().dispatcher.checkThread()
            return mainInfo?.getId()
        }

    val sunMoonStateComputer: MoonPhaseCalculator by lazy { MoonPhaseCalculator() }

    /**
     * For a geo location with a captured season id, that id is returned; otherwise, or when it is
     * null, the result falls back to info's seasonId, or null when there is no info.
     */
    val seasonId: String?
        get() {
            threadController.checkThread()
            if (isGeoLocation) {
                val seasonId = geoLocationSeasonId
                if (seasonId != null) {
                    return seasonId
                }
            }
            return info?.seasonId
        }

    fun isHome() = Utils.equalsNullSafe(ID_HOME, id)

    /**
     * Returns false when there is no info or no earth position; setTime changes the shared
     * calculator's state, so calls must stay on the owner thread.
     */
    fun isNightAtGmt(gmtTime: Long): Boolean {
        threadController.checkThread()
        val earthPosition = info?.earthPosition ?: return false
        sunMoonStateComputer.setTime(gmtTime)
        val position = sunMoonStateComputer.sunHorizontalPosition(earthPosition)
        // Below zero sun elevation means the sun is under the horizon.
        return position.elevation < 0
    }

    fun select(locationId: String) {
        select(locationId, Task2 {})
    }

    /**
     * Must run on the main dispatcher. An unresolvable id throws; missing cached info throws after
     * reporting only when Fabric is initialized and otherwise returns silently; incomplete info
     * also returns. In these early returns the callback is never run.
     */
    fun select(locationId: String, callback: Task2) {
        val dispatcher = RsSystemContext.getInstance().dispatcher
        dispatcher.checkThread()
        mainId = LocationUtil.normalizeId(locationId)
        val sentResolvedId = locationManager.resolveId(mainId)
        if (sentResolvedId == null) throw RuntimeException("resolvedId is null")
        val sentMainInfo = LocationInfoCollection.geti().get(sentResolvedId)
        if (sentMainInfo == null) {
            if (Fabric.isInitialized()) {
                CrashReporter.report("id", mainId)
                CrashReporter.report("sentResolvedId", sentResolvedId)
                throw IllegalStateException("mainInfo missing")
            } else {
                return
            }
        }

        // Geo only when the normalized id is home and geo location is enabled in LocationManager.
        val sentMainIsGeo = ID_HOME == mainId && locationManager.isGeoLocationEnabled()
        isMainGeoLocation = sentMainIsGeo
        val isStubLocation = locationManager.getFixedHomeId() == null
        val geoLocationSeasonId = locationManager.geoLocationInfo.seasonId

        if (!sentMainInfo.isComplete) {
            val message = StringBuilder()
            message.append("Location.select(), mainInfo is incomplete, id=")
            message.append(sentResolvedId)
            message.append(", skipped")
            AppConfig.warn(message.toString())
            return
        }

        // The listener is moved from the old main info to the new one before any posting, so only
        // the current info drives onMainInfoChange.
        this.mainInfo?.onChange?.remove(onMainInfoChange)
        this.mainInfo = sentMainInfo
        this.mainInfo?.onChange?.add(onMainInfoChange)

        val homeSelected = ID_HOME == locationId
        // The flag keeps the LocationManager listener from being added twice or removed when it
        // was never added.
        if (myIsListeningHomeChange != homeSelected) {
            myIsListeningHomeChange = homeSelected
            if (homeSelected) {
                locationManager.onChange.add(onLocationManagerChange)
            } else {
                locationManager.onChange.remove(onLocationManagerChange)
            }
        }

        // The info is handed over to the location's thread, so another thread gets its own copy
        val sentInfo = (if (!threadController.isMainThread()) sentMainInfo.copy() else sentMainInfo)
        sentInfo.seal()
        // Everything the task needs is captured in locals above, so the owner thread never reads
        // main-dispatcher fields.
        threadController.post {
            if (isDisposed) {
                callback.run()
                return@post
            }
            // Selecting the id already set runs the callback without raising a change, although
            // mainInfo and its listener were already swapped above.
            if (Utils.equalsNullSafe(id, locationId)) {
                callback.run()
                return@post
            }
            id = locationId
            resolvedId = sentResolvedId
            // info is still null only before the first applied selection, so the weather listener
            // is added once.
            if (info == null) {
                weather.onChange.add(onWeatherChange)
            }
            info = LocationInfo(ServerLocationInfo()).apply { setContent(sentInfo) }
            this.isGeoLocation = sentMainIsGeo
            this.isStubLocation = isStubLocation
            this.geoLocationSeasonId = geoLocationSeasonId
            delta.all = true
            delta.switched = true
            apply()

            callback.run()
        }
        // Runs on the main dispatcher right away, before the posted task has updated id or info.
        weather.locationSelected()
    }

    internal fun infoChange() {
        threadController.checkThread()
        delta.info = true
        apply()
    }

    /**
     * Does nothing when no delta is pending. myDelta is cleared before dispatch, so listeners that
     * set flags during dispatch build the next delta.
     */
    fun apply() {
        threadController.checkThread()
        if (myDelta == null) return
        val e = DataEvent(Event.Companion.change, myDelta)
        myDelta = null
        onChange.dispatch(e)
    }

    private val onWeatherChange: Listener<Event> = Listener {
        threadController.checkThread()
        var weatherDelta: LocationWeatherDelta
        val event = (it as DataEvent)
        weatherDelta = event.data as LocationWeatherDelta
        // A weather delta is already pending, so instead of keeping one of the two deltas, a delta
        // with all set is stored.
        if (delta.weather != null) {
            weatherDelta = LocationWeatherDelta()
            weatherDelta.all = true
        }
        delta.weather = weatherDelta
        apply()
    }

    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        weather.onChange.remove(onWeatherChange)
        weather.dispose()
        // Main-side listeners belong to the main dispatcher, so their removal is posted there
        // rather than done on the owner thread.
        RsSystemContext.getInstance().dispatcher.post {
            this@Location.mainInfo?.onChange?.remove(onMainInfoChange)
            if (myIsListeningHomeChange) {
                locationManager.onChange.remove(onLocationManagerChange)
            }
        }
    }

    private val onMainInfoChange = Listener<Event> {
        RsSystemContext.getInstance().dispatcher.checkThread()
        val mainInfoDelta = (it as DataEvent).data as LocationInfoDelta
        // The cast to LocationInfoDelta happens before the disposed check, so a wrong event type
        // throws even after dispose().
        if (this.isDisposed) return@Listener
        val sourceInfo = mainInfo ?: throw IllegalStateException("myMainInfo is null")
        val sentInfo = (if (!threadController.isMainThread()) sourceInfo.copy() else sourceInfo)
        sentInfo.seal()
        threadController.post {
            if (isDisposed) return@post
            // The snapshot's content goes into the existing info object, keeping its identity for
            // readers; infoChange() then flags delta.info and applies.
            if (info != sentInfo) {
                info?.setContent(sentInfo)
            }
            infoChange()
        }
        // Weather gets the main info delta on the main dispatcher, independently of the posted
        // info update.
        this.weather.locationInfoChange(mainInfoDelta)
    }

    private val onLocationManagerChange = Listener<Event> {
        RsSystemContext.getInstance().dispatcher.checkThread()
        if (this.isDisposed) return@Listener
        val delta = (it as DataEvent).data as LocationManagerDelta
        // Only manager changes flagged all or home matter, since this listener exists only while
        // home is selected.
        if (!delta.all && !delta.home) return@Listener
        val sentResolvedId = locationManager.resolveId(mainId)
        val sentMainInfo = LocationInfoCollection.geti().get(sentResolvedId)
                ?: throw RuntimeException("info is null, id=" + mainId + ", resolvedId=" + sentResolvedId)
        // Listeners move only when resolution points to a different cached info object.
        if (mainInfo != sentMainInfo) {
            mainInfo?.onChange?.remove(onMainInfoChange)
            sentMainInfo.onChange.add(onMainInfoChange)
            mainInfo = sentMainInfo
        }

        val homeResolved = ID_HOME == mainId && locationManager.isGeoLocationEnabled()
        isMainGeoLocation = homeResolved
        val geoLocationSeasonId = locationManager.geoLocationInfo.seasonId
        val sentInfo = (if (!threadController.isMainThread()) sentMainInfo.copy() else sentMainInfo)
        sentInfo.seal()
        threadController.post {
            if (isDisposed) return@post
            this@Location.resolvedId = sentResolvedId
            // Unlike onMainInfoChange, a new LocationInfo replaces the old one, because the
            // resolved location itself may have changed.
            this@Location.info = LocationInfo(ServerLocationInfo()).apply { setContent(sentInfo) }
            this@Location.isGeoLocation = homeResolved
            this@Location.geoLocationSeasonId = geoLocationSeasonId
            // home and all are both set so listeners see both that home was re-resolved and that
            // all data is new.
            this@Location.delta.home = true
            this@Location.delta.all = true
            apply()
        }

        // Weather is re-selected on the main dispatcher since the resolved location may now be
        // different.
        weather.locationSelected()
    }

    companion object {
        const val ID_HOME = "#home"
    }
}
