/*
 * Represents a user-facing location built on a ServerLocationInfo. Local overrides (name, ICAO,
 * landscape, provider ids, season, demo flag, station) sit on top of the server data. Country and
 * region ids, traffic side, weekend, daylight and notable-date answers are derived from the
 * server's path, time zone and earth position. Setters record changes in a lazily created
 * LocationInfoDelta, and apply() dispatches it once through onChange, so callers can batch several
 * edits before one apply. Most accessors call assertThread, and district locations take their
 * title and landscape from a cached city LocationInfo found in LocationInfoCollection.
 */
package yo.lib.model.location

import support.core.CrashReporter
import support.core.Logger
import app.astro.events.GeoPosition
import app.astro.events.MoonPhaseCalculator
import app.event.Event
import app.core.support.thread.DispatchQueueRegistry
import app.core.support.thread.ThreadController
import s.a.i0.time.DateUtils
import app.json.JsonUtil
import app.signal.DataEvent
import app.signal.EventDispatcher
import app.signal.Signal
import org.json.JSONObject
import rs.lib.util.Utils
import yo.lib.model.location.climate.SeasonMap

@Suppress("unused")
class LocationInfo : EventDispatcher {

    /**
     * A null server info leaves myServerInfo uninitialized, so isComplete stays false until
     * readJson creates one. The object binds to the current dispatch queue's controller only when
     * one exists.
     */
    constructor(myServerInfo: ServerLocationInfo?) : super() {
        if (myServerInfo != null) {
            this.myServerInfo = myServerInfo
        }

        // setThreadController also passes the controller to the server info when it is already
        // initialized.
        DispatchQueueRegistry.getCurrent()?.let {
            this.setThreadController(it)
        }
    }

    /**
     * Receives a DataEvent carrying the pending LocationInfoDelta each time apply() finds one.
     */
    @Transient
    var onChange: Signal<Event> = Signal()

    private var myName: String? = null
    private var myIcao: String? = null
    private var myIsAutoDetected = false

    /**
     * Reading this before a constructor argument or readJson sets it throws
     * UninitializedPropertyAccessException; isComplete is the guard.
     */
    internal lateinit var myServerInfo: ServerLocationInfo
    private var myLandscapeId: String? = null
    private var myCurrentProviderId: String? = null
    private var myForecastProviderId: String? = null
    private var mySeasonId: String? = null

    /**
     * True if it is demo location
     */
    @Transient
    private var myIsDemo = false

    /**
     * Weather station info
     */
    private var myStationInfo: StationInfo? = null

    /**
     * Null means no pending change. requestDelta creates it and apply clears it.
     */
    @Transient
    private var myDelta: LocationInfoDelta? = null
    /**
     * Cached city for a district, filled by requestCityInfo, copy or setContent.
     */
    private var myCityInfo: LocationInfo? = null
    /**
     * Once seal() sets this, assertThread returns without checking the thread.
     */
    private var myIsSealed = false

    /**
     * Cached traffic side, 0 until computed
     */
    @Transient
    private var myTrafficSide = 0

    /**
     * One shared, stateful calculator. Each query sets its time and then reads the sun position,
     * so the two steps must run together on the owning thread.
     */
    private val sunMoonStateComputer: MoonPhaseCalculator by lazy {
        assertThread()
        MoonPhaseCalculator()
    }

    /**
     * Cached on first access, the path prefix before the first "/" is the country id; for a path
     * "A/B/C" this gives "A". A path without "/" throws, and because a failure is not cached, it
     * throws again on every access. setContent clears the cache.
     */
    val countryId: String
        get() {
            myCountryId?.let { return it }
            assertThread()
            val sep1 = getPath().indexOf("/")
            if (sep1 == -1) {
                throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
            }
            val id = getPath().substring(0, sep1)
            myCountryId = id
            return id
        }

    @Transient
    private var myCountryId: String? = null

    @Transient
    private var myRegionId: String? = null

    @Transient
    private var myIsRegionIdResolved = false
    /**
     * Second path segment, cached together with a failed result through myIsRegionIdResolved.
     * "A/B/C" gives "B". "A/B" gives sep1 = 1 and no second "/", so the result is null and is
     * reported once, not on every read.
     */
    private val regionId: String?
        get() {
            if (myIsRegionIdResolved) return myRegionId
            assertThread()
            var sep1 = getPath().indexOf("/")
            var sep2 = -1
            if (sep1 != -1) {
                sep2 = getPath().indexOf("/", sep1 + 1)
            }
            myIsRegionIdResolved = true
            if (sep1 == -1 || sep2 == -1) {
                CrashReporter.report("path", getPath())
                CrashReporter.report(IllegalStateException("LocationInfo.getRegionId(), region id missing"))
                myRegionId = null
                return null
            }
            myRegionId = getPath().substring(sep1 + 1, sep2)
            return myRegionId
        }

    internal lateinit var myThreadController: ThreadController

    /**
     * Skipped when sealed or when no dispatch queue is current; otherwise the bound controller
     * checks the calling thread.
     */
    private fun assertThread() {
        if (myIsSealed) return
        if (DispatchQueueRegistry.getCurrent() == null) return

        if (!this::myThreadController.isInitialized) {
            Logger.logSevere("threadController is not initialized")
        }
        this.myThreadController.checkThread()
    }

    /**
     * Maps countryId through geonameIdToCountryCode. A region equal to CRIMEA_ID forces null, and
     * any null result becomes "us". Like countryId, this throws when the path has no "/".
     */
    fun findCountryCode(): String {
        val countryId = this.countryId
        var out = LocationConstants.geonameIdToCountryCode[countryId]
        if (CRIMEA_ID == regionId) {
            out = null // no country code for the Crimea region
        }
        return out ?: "us"
    }

    fun getName(): String {
        assertThread()
        // A local name override wins; otherwise the server name is used.
        return myName ?: myServerInfo.name
    }

    fun hasName(): Boolean {
        assertThread()
        return myName != null
    }

    fun getPath(): String {
        assertThread()
        return myServerInfo.path
    }

    /**
     * Only the month and day of this year-2000 timestamp are used, by isNotableDate. 0L means the
     * country has no entry.
     */
    private val independenceDate: Long
        private get() {
            assertThread()
            return if ("6252001" == countryId) {
                DateUtils.dateToMillis(2000, 7, 4)
            } else if ("6251999" == countryId) {
                DateUtils.dateToMillis(2000, 7, 1)
            } else if ("2017370" == countryId) {
                DateUtils.dateToMillis(2000, 6, 12)
            } else 0L
        }

    /**
     * Computed once and cached, with 0 meaning not yet computed. The result is 1 when the stripped
     * country id appears in LEFT_HAND_TRAFFIC_COUNTRIES and 2 otherwise. setContent resets the
     * cache.
     */
    val trafficSide: Int
        get() {
            assertThread()
            if (myTrafficSide != 0) return myTrafficSide

            val id = LocationUtil.stripGn(countryId)
            myTrafficSide = 2
            for (s in LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES) {
                if (s == id) {
                    myTrafficSide = 1
                    break
                }
            }
            return myTrafficSide
        }

    /**
     * Returns true if given time is in weekend, else false.
     */
    fun isWeekend(time: Long): Boolean {
        assertThread()
        // Day numbers come from DateUtils.dayOfWeek. Countries in FRI_SAT_WEEKEND_COUNTRIES_SET
        // count days 6 and 7; all others count days 7 and 1.
        val day = DateUtils.dayOfWeek(time)
        val countryId = countryId
        if (LocationConstants.FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId)) {
            return day == 6 || day == 7
        }
        return day == 7 || day == 1
    }

    /**
     * Returns true if the sun altitude at the given time is above 10.
     */
    fun isDaylight(time: Long): Boolean {
        assertThread()
        // The time must be set first because the shared calculator keeps it as state.
        sunMoonStateComputer.setTime(time)
        val h = sunMoonStateComputer.sunHorizontalPosition(earthPosition)
        // The comparison is strict and uses a threshold of 10, so an elevation between 0 and 10 is
        // neither daylight here nor night in isNightAtGmt.
        return h.elevation > 10
    }

    fun isNightAtGmt(gmt: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(gmt)
        val h = sunMoonStateComputer.sunHorizontalPosition(earthPosition)
        return h.elevation < 0
    }

    val earthPosition: GeoPosition
        get() {
            assertThread()
            return myServerInfo.earthPosition
        }

    fun getTime(): Long {
        assertThread()
        val timeZone = myServerInfo!!.timeZone
        // The location's local time now; a NaN time zone yields 0.
        return if (java.lang.Float.isNaN(timeZone)) 0L else DateUtils.getLocalTime(timeZone)
    }

    val timeZone: Float
        get() {
            assertThread()
            return myServerInfo.timeZone
        }

    /**
     * The literal string "null" is reported and dropped, not stored. An equal value returns
     * without marking the delta.
     */
    fun setLandscapeId(landscapeId: String?) {
        assertThread()
        if (landscapeId == "null") {
            CrashReporter.report(IllegalStateException("landscape id is null string"))
            return
        }
        if (myLandscapeId == landscapeId) return
        myLandscapeId = landscapeId
        requestDelta().all = true
    }

    fun getLandscapeId(): String? {
        assertThread()
        return myLandscapeId
    }

    /**
     * Finds resolved landscapeId
     */
    fun findLandscapeId(): String? {
        // For a district, the city's override replaces this location's own override, even when the
        // city's is null. A remaining null falls back to the server info's findLandscapeId.
        assertThread()
        var landscapeId = myLandscapeId
        if (myServerInfo!!.isDistrict()) {
            landscapeId = requestCityInfo().getLandscapeId()
        }
        return landscapeId ?: myServerInfo!!.findLandscapeId()
    }

    fun getId(): String? {
        assertThread()
        return myServerInfo.id
    }

    fun setIcao(value: String?) {
        assertThread()
        myIcao = value
        requestDelta().all = true
    }

    /**
     * Override first, then the server ICAO. getIcao returns only the override.
     */
    val resolvedIcao: String?
        get() {
            assertThread()
            return myIcao ?: myServerInfo.icao
        }

    fun getIcao(): String? {
        assertThread()
        return myIcao
    }

    /**
     * For a district the title is the city's name and the district's own name becomes the
     * subtitle. A district "X" of city "Y" gives "Y, X" from formatTitleWithSubtitle; a
     * non-district gives just its name.
     */
    fun formatTitle(): String {
        assertThread()
        var title = getName()
        if (myServerInfo!!.isDistrict()) {
            title = requestCityInfo().getName()
        }
        return title
    }

    fun formatSubtitle(): String? {
        assertThread()
        var subtitle: String? = null
        if (myServerInfo!!.isDistrict()) {
            subtitle = getName()
        }
        return subtitle
    }

    fun formatTitleWithSubtitle(): String {
        assertThread()
        var out = formatTitle()
        val addenda = formatSubtitle()
        if (addenda != null) {
            out += ", " + addenda
        }
        return out
    }

    fun setName(name: String) {
        assertThread()
        myName = name
        requestDelta().all = true
    }

    /**
     * Returns the same pending delta until apply() runs, so every setter called before apply
     * accumulates flags into one object.
     */
    fun requestDelta(): LocationInfoDelta {
        assertThread()
        var delta = myDelta
        if (delta == null) {
            delta = LocationInfoDelta()
            myDelta = delta
        }
        return delta
    }

    /**
     * Dispatches the pending delta, if any, to onChange
     */
    fun apply() {
        assertThread()
        // Returns without dispatching when nothing changed since the last apply.
        val delta = myDelta ?: return
        val event = DataEvent(Event.Companion.change, delta)
        // The delta is cleared before dispatch, so a listener that edits this object starts a
        // fresh delta instead of changing the one being delivered.
        myDelta = null
        onChange.dispatch(event)
    }

    val isAutoDetected: Boolean
        get() {
            assertThread()
            return myIsAutoDetected
        }

    /**
     * Unlike most setters, this one and setDemo do not mark the delta, so listeners are not told
     * of the change.
     */
    fun setAutoDetected(value: Boolean) {
        assertThread()
        if (myIsAutoDetected == value) return
        myIsAutoDetected = value
    }

    fun getServerInfo(): ServerLocationInfo {
        assertThread()
        return myServerInfo
    }

    val seasonId: String?
        get() {
            assertThread()
            return mySeasonId
        }

    fun setSeasonId(value: String?) {
        assertThread()
        if (!Utils.equalsNullSafe(mySeasonId, value)) {
            mySeasonId = value
            requestDelta().all = true
        }
    }

    val seasonMap: SeasonMap?
        get() {
            assertThread()
            return myServerInfo.seasonMap
        }

    val isComplete: Boolean
        get() {
            assertThread()
            return this::myServerInfo.isInitialized
        }

    /**
     * Creates the server info if needed and returns false when the server part fails to read,
     * before any local field is touched. On success, every override is replaced, including with
     * nulls for missing keys, and the delta is marked; apply() must still be called to notify
     * listeners.
     */
    fun readJson(json: JSONObject): Boolean {
        assertThread()
        if (!this::myServerInfo.isInitialized) {
            myServerInfo = ServerLocationInfo()
        }
        val myServerInfoJson = JsonUtil.getPathValue(json, "server", false) as JSONObject
        if (!myServerInfo.readJson(myServerInfoJson)) {
            return false
        }

        myIsAutoDetected = JsonUtil.getBoolean(json, "auto", false)
        myName = JsonUtil.getString(json, "name")
        myIcao = JsonUtil.getString(json, "icao")
        myLandscapeId = JsonUtil.getString(json, "landscape")
        myCurrentProviderId = JsonUtil.getString(json, "currentProviderId")
        myForecastProviderId = JsonUtil.getString(json, "forecastProviderId")
        // Empty provider ids become null, which matches setProviderId's refusal of "".
        if ("" == myCurrentProviderId) myCurrentProviderId = null
        if ("" == myForecastProviderId) myForecastProviderId = null
        mySeasonId = JsonUtil.getString(json, "seasonId")
        myIsDemo = JsonUtil.getBoolean(json, "demo", false)
        myStationInfo = StationInfo.fromJson(JsonUtil.getObjectOrNull(json, "station"))

        requestDelta().all = true
        return true
    }

    /**
     * Valid only for districts. It looks up the normalized cityId and throws if the city is
     * missing or is itself a district, so city links go one level deep. The result is cached in
     * myCityInfo.
     */
    private fun requestCityInfo(): LocationInfo {
        assertThread()
        if (!myServerInfo!!.isDistrict()) throw IllegalStateException("Not a district")
        if (myCityInfo != null) return myCityInfo!!
        var cityId = myServerInfo.cityId
        cityId = LocationUtil.normalizeId(cityId)
        val cityInfo: LocationInfo = LocationInfoCollection.geti()[cityId]
            ?: throw IllegalStateException("cityInfo is null for cityId=" + cityId + ", regionId=" + myServerInfo.id)
        if (cityInfo.myServerInfo.isDistrict()) {
            throw IllegalStateException("city must not be a district")
        }
        myCityInfo = cityInfo
        return cityInfo
    }

    fun resolveCityId(): String? {
        assertThread()
        val cityId = myServerInfo.cityId
        return cityId ?: getId()
    }

    /**
     * This does not call assertThread. It seals the server info and, for a district, the city as
     * well, resolving the city now if it was not yet cached.
     */
    fun seal() {
        myIsSealed = true
        myServerInfo.seal()
        if (myServerInfo.isDistrict()) {
            requestCityInfo().seal()
        }
    }

    fun copy(): LocationInfo {
        assertThread()
        // The copy gets a fresh onChange, no pending delta, empty derived caches and is unsealed.
        // It binds to the current queue's controller through the constructor.
        val locationInfo = LocationInfo(myServerInfo.copy())
        locationInfo.myName = myName
        locationInfo.myIcao = myIcao
        locationInfo.myIsAutoDetected = myIsAutoDetected
        locationInfo.myLandscapeId = myLandscapeId
        locationInfo.myCurrentProviderId = myCurrentProviderId
        locationInfo.myForecastProviderId = myForecastProviderId
        locationInfo.mySeasonId = mySeasonId
        locationInfo.myIsDemo = myIsDemo
        // The server info, city and station are copied rather than shared.
        locationInfo.myCityInfo = if (myServerInfo.isDistrict()) requestCityInfo().copy() else null
        locationInfo.myStationInfo = if (myStationInfo != null) myStationInfo!!.copy() else null
        return locationInfo
    }

    /**
     * Overwrites all overrides and the server content from ob, but neither marks nor dispatches a
     * delta.
     */
    fun setContent(ob: LocationInfo) {
        assertThread()
        myName = ob.myName
        myIcao = ob.myIcao
        myIsAutoDetected = ob.myIsAutoDetected
        myLandscapeId = ob.myLandscapeId
        myCurrentProviderId = ob.myCurrentProviderId
        myForecastProviderId = ob.myForecastProviderId
        mySeasonId = ob.mySeasonId
        myIsDemo = ob.myIsDemo
        myServerInfo.setContent(ob.myServerInfo)
        // The path may have changed, so every cached path-derived value is reset to recompute on
        // the next read.
        myCountryId = null
        myRegionId = null
        myIsRegionIdResolved = false
        myTrafficSide = 0
        // Throws through ob.requestCityInfo when ob is a district whose city cannot be resolved.
        myCityInfo = if (ob.myServerInfo.isDistrict()) ob.requestCityInfo().copy() else null
        myStationInfo = if (ob.myStationInfo != null) ob.myStationInfo!!.copy() else null
    }

    /**
     * This does not call assertThread, so it can rebind the object from a new thread.
     */
    fun setThreadController(threadController: ThreadController) {
        myThreadController = threadController
        if (this::myServerInfo.isInitialized) {
            myServerInfo.setThreadController(threadController)
        }
    }

    val isUkraine: Boolean
        get() {
            assertThread()
            return Utils.equalsNullSafe(countryId, "690791")
        }

    val isUsa: Boolean
        get() {
            assertThread()
            return Utils.equalsNullSafe(countryId, "6252001")
        }

    val isCis: Boolean
        get() {
            assertThread()
            val countryId = countryId
            // Compares countryId with fixed ids and also includes isUkraine.
            return Utils.equalsNullSafe(countryId, "2017370") || isUkraine || Utils.equalsNullSafe(countryId, "630336") || Utils.equalsNullSafe(countryId, "1522867")
        }

    /**
     * Feeds the Easter case of isNotableDate, which passes its negation to EasterDateFinder.find.
     */
    private val isOrthodoxCountry: Boolean
        private get() {
            assertThread()
            return this.isCis || "3194884" == countryId
                    || "6290252" == countryId
        }

    fun setDemo(demo: Boolean) {
        assertThread()
        if (myIsDemo == demo) return
        myIsDemo = demo
    }

    fun getStationInfo(): StationInfo? {
        assertThread()
        return myStationInfo
    }

    fun setStationInfo(info: StationInfo?) {
        assertThread()
        if (myStationInfo === info) return
        myStationInfo = info
        requestDelta().stationInfo = true
    }

    /**
     * "nowcasting" always returns a fixed id; any other unknown request id throws.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "forecast" -> myForecastProviderId
            "current" -> myCurrentProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalStateException("Unexpected requestId=$requestId")
        }
    }

    /**
     * getProviderId runs first, so an unknown request id throws there. "nowcasting" returns early
     * when the value equals its fixed id and otherwise reaches the else branch and throws.
     */
    fun setProviderId(requestId: String, value: String?) {
        assertThread()
        if (value == "") throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId")
        if (Utils.equalsNullSafe(getProviderId(requestId), value)) return
        when (requestId) {
            "forecast" -> {
                myForecastProviderId = value
                requestDelta().all = true
            }

            "current" -> {
                myCurrentProviderId = value
                requestDelta().all = true
            }

            else -> throw IllegalStateException("Unexpected providerId=$value")
        }
    }

    override fun toString(): String {
        assertThread()
        val out = JSONObject()
        writeJson(out)
        // The server's "landscapes" entry is cleared from the dump before the resolved landscape,
        // district flag and normalized city id are appended. For a district whose city is missing,
        // findLandscapeId throws here.
        JsonUtil.putString(JsonUtil.getObjectOrNull(out, "server"), "landscapes", null)
        var result = JsonUtil.toStr(out) + "\nresolvedLandscapeId=" + findLandscapeId()
        result += "\nisDistrict()=" + myServerInfo.isDistrict()
        result += "\ncityId=" + LocationUtil.normalizeId(myServerInfo.cityId)
        return result
    }

    /**
     * Mirrors readJson's keys. "auto" is written, as the string "true", only when set, and station
     * only when present. A landscape id equal to the string "null" fails the check with
     * IllegalStateException.
     */
    fun writeJson(out: JSONObject) {
        assertThread()
        val serverInfoJson = JsonUtil.getPathValue(out, "server", true) as JSONObject
        myServerInfo.writeJson(serverInfoJson)
        if (myIsAutoDetected) {
            JsonUtil.putString(out, "auto", "true")
        }
        check(myLandscapeId != "null") { "myLandscapeId is null string" }
        JsonUtil.putString(out, "name", myName)
        JsonUtil.putString(out, "icao", myIcao)
        JsonUtil.putString(out, "landscape", myLandscapeId)
        JsonUtil.putString(out, "currentProviderId", myCurrentProviderId)
        JsonUtil.putString(out, "forecastProviderId", myForecastProviderId)
        JsonUtil.putString(out, "seasonId", mySeasonId)

        JsonUtil.putBoolean(out, "demo", myIsDemo)

        if (myStationInfo != null) {
            myStationInfo!!.writeJson(JsonUtil.getOrCreateObject(out, "station"))
        }
    }

    fun isDemo(): Boolean {
        assertThread()
        return myIsDemo
    }

    /**
     * Returns true if time falls on the notable date of the given type
     */
    fun isNotableDate(time: Long, notableDateType: Int): Boolean {
        assertThread()
        // Days and months come from DateUtils, with zero-based months, so HALLOWEEN matches
        // October 29 to 31 and November 1, and an unknown type returns false.
        val day = DateUtils.dayOfMonth(time)
        val month = DateUtils.month(time) // 0 is January
        var result = false
        when (notableDateType) {
            HALLOWEEN -> {
                if (month == 9 && day >= 29 || month == 10 && day == 1) {
                    result = true
                }
            }

            VALENTINE -> {
                if (month == 1 && day >= 12 && day <= 14) {
                    result = true
                }
            }

            FOOL_DAY -> {
                if (month == 3 && day == 1) {
                    result = true
                }
            }

            EASTER -> {
                // Both day numbers come from DateUtils.dayNumber, so the window can cross month
                // boundaries.
                val dayNumber = DateUtils.dayNumber(time)
                val isOrthodoxCountry = isOrthodoxCountry
                val paschalDayNumber = DateUtils.dayNumber(EasterDateFinder.find(DateUtils.year(time), !isOrthodoxCountry))
                // Covers the 3 days before through the day after the computed Easter day. With a
                // paschal day number of 100, days 97 to 101 match.
                result = dayNumber <= paschalDayNumber + 1 && dayNumber >= paschalDayNumber - 3
            }

            INDEPENDENCE_DAY -> {
                val independenceTime = independenceDate
                // independenceDate is 0L for countries without a known independence day.
                result = independenceTime != 0L && month == DateUtils.month(independenceTime) && day == DateUtils.dayOfMonth(independenceTime)
            }
        }
        return result
    }

    /**
     * HALLOWEEN through INDEPENDENCE_DAY are the type codes accepted by isNotableDate. CRIMEA_ID
     * is compared with regionId in findCountryCode.
     */
    companion object {
        const val CRIMEA_ID = "703883"
        const val HALLOWEEN = 1
        const val VALENTINE = 2
        const val FOOL_DAY = 3
        const val EASTER = 4
        const val INDEPENDENCE_DAY = 5
    }
}
