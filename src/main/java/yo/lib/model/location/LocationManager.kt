/*
 * Keeps the ordered list of recent locations with their favorite flags, the selected id, a fixed
 * home, the last geo-location and an IP-detected location, and turns the "#home" alias into a
 * concrete location id. Mutating methods do not notify right away. They set flags on one pending
 * LocationManagerDelta obtained from requestDelta(), and apply() posts that delta to the
 * dispatcher as a single onChange event. Geo-location updates and IP-detection results come in
 * through two listener objects, and each ends by calling apply() itself. The class also builds
 * weather requests, picks provider ids, and walks visited geo-locations to choose a cached weather
 * record. setGeoLocationMonitor must be called before start(), dispose(), enabling geo-location or
 * searching transient weather.
 */
package yo.lib.model.location

import support.core.CrashReporter

import android.content.Context
import android.text.TextUtils

import java.util.Collections
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.core.AppConfig
import app.core.RsSystemContext
import app.core.util.ListUtil
import app.json.JsonUtil
import support.core.DebugFlags
import support.core.Task2
import app.event.Event
import app.event.Listener
import task.TaskEvent
import s.a.i0.time.IdleTimer
import app.signal.DataEvent
import app.signal.Signal
import rs.lib.util.Utils

import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.geo.GeoLocationInfo
import yo.lib.model.location.geo.IGeoLocationMonitor
import yo.lib.model.server.LandscapeServer
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.cache.WeatherCacheRecord

/**
 * This is the main class for working with recent locations.
 * Optionally geo-location detection can be enabled with setGeoLocationEnabled(true) call.
 */
class LocationManager {
    /**
     * Fires only from the task that apply() posts, carrying a DataEvent whose data is the
     * accumulated LocationManagerDelta.
     */
    @JvmField
    var onChange = Signal<Event>()
    /**
     * Dispatched synchronously from setFavoriteLocation with the index the id had before the move
     * and the index it has after.
     */
    @JvmField
    var onRecentMoved = Signal<RecentMoved>()
    /**
     * May hold the alias "#home" rather than a concrete id, so readers need resolveId to get the
     * real location; only selectLocation and readFavoriteLocationsJson assign it.
     */
    var selectedId: String = "#home"
        get() {
            assertThread()
            return field
        }
        private set(value) {
            assertThread()
            field = value
        }

    /**
     * Its locationId is the current geo-location, used by resolveId when geo-location is enabled
     * and as the reference point for the transient weather radius.
     */
    val geoLocationInfo: GeoLocationInfo = GeoLocationInfo()


    /**
     * Highest priority item at 0 position.
     */
    private var myRecentLocations: MutableList<String> = ArrayList()
    /**
     * Must hold an entry for every id in myRecentLocations, because findLastFavoriteLocationIndex,
     * purgeOldRecents and writeRecentLocationsJson dereference the lookup without a null fallback.
     */
    private val myRecentLocationMap: MutableMap<String, RecentLocation> = HashMap()
    /**
     * Distance limit in meters (15 km by default) for a visited geo-location to count as near the
     * current one in deepFindBestTransientWeatherRecord.
     */
    internal var myTransientWeatherRadiusMeters: Long = 15 * 1000
    private val myContext: Context
    private var myIsGeoLocationEnabled: Boolean = false
    /**
     * Consulted by resolveId after the geo-location (when enabled) and before the IP location;
     * null means no home has been fixed yet.
     */
    private var myFixedHomeId: String? = null
    /**
     * Pending change set; null means nothing to report, and apply() resets it to null when it
     * posts.
     */
    private var myDelta: LocationManagerDelta? = null
    /**
     * Records whether the listener is attached to the monitor, so updateGeoLocationWatching adds
     * it, and pairs requestMonitoring with releaseMonitoring, only once per change.
     */
    private var myIsMonitoringGeoLocation: Boolean = false
    private var myLiveTimer: IdleTimer? = null
    private var myIpLocationInfo: IpLocationInfo? = null
    /**
     * Reading it before setGeoLocationMonitor has assigned it throws, which affects start(),
     * dispose(), setGeoLocationEnabled and the transient weather search.
     */
    internal lateinit var myGeoLocationMonitor: IGeoLocationMonitor
    private var myIpLocationDetectTask: LocationInfoDownloadTask? = null
    /**
     * Off by default, so assertThread does nothing until setMainThreadProtectionEnabled(true) is
     * called.
     */
    private var myIsMainThreadProtectionEnabled: Boolean = false


    private val onLastGeoLocationChange = object : Listener<Event?> {
        override fun onEvent(event: Event?) {
            assertThread()
            // Without a fixed home, the new geo-location becomes the home:
            // addFirstAutoDetectedLocation fixes its id and selects "#home" without touching
            // recents.
            if (myFixedHomeId == null) {
                val id = geoLocationInfo.locationId
                val info = LocationInfoCollection.geti().get(id)
                addFirstAutoDetectedLocation(info)
                requestDelta().home = true
                requestDelta().lastGeoLocation = true
            }
            // With geo-location enabled, resolveId("#home") now returns the new geo id, so home
            // must be reported as changed even when a fixed home exists.
            if (myIsGeoLocationEnabled) requestDelta().home = true
            // Posts the accumulated delta right away, because this change originates from the
            // monitor rather than from a caller who would call apply().
            apply()
        }
    }

    private val onIpLocationDetectFinish = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            assertThread()
            val task = (event as TaskEvent).task as LocationInfoDownloadTask

            // A cancelled task is ignored; in that case and on error the listener stays registered
            // and myIpLocationDetectTask keeps the finished task.
            if (task.isCancelled) return

            val error = task.getError()
            if (error != null) {
                AppConfig.logWarning("ipLocationDetect task error...\n" + error)
                return
            }
            task.onFinishSignal.remove(this)
            myIpLocationDetectTask = null
            val info = task.getInfo()
            // startIpLocationDetectTask refuses to start while an IP location is known, so a
            // second result arriving here is treated as an illegal state.
            if (myIpLocationInfo != null) throw IllegalStateException("IpLocation is not null, log...\n" + Utils.currentStackTrace())
            val ipLocationInfo = IpLocationInfo()
            // Only the server-side id is stored; resolveId returns it for "#home" when neither a
            // geo-location nor a fixed home applies.
            ipLocationInfo.locationId = info.getServerInfo().id
            myIpLocationInfo = ipLocationInfo
            AppConfig.logDebug("ip location detected...\n" + info)
            // The detected location gets a fixed landscape id and the auto-detected flag before
            // its info is applied.
            info.setLandscapeId("com.yowindow.village")
            info.setAutoDetected(true)
            info.apply()
            // "#home" may now resolve to the new IP location, so everything is marked changed and
            // posted.
            invalidate()
            apply()
        }
    }

    /**
     * Set home location to location info and select it.
     * Selects "#home" string so next time on start we will auto install the location again.
     */
    fun selectHomeLocation(info: LocationInfo) {
        // Selects "#home" with skipRecents set before fixing the home id. If "#home" is already
        // selected, selectLocation returns early but setFixedHomeId still flags home. Nothing is
        // posted here, so the caller must call apply().
        assertThread()
        val locationId = info.getId()
        selectLocation("#home", true)
        setFixedHomeId(locationId)
    }

    init {
        assertThread()
        val rsSystemContext = RsSystemContext.getInstance()
        myContext = rsSystemContext.getContext()
    }

    /**
     * Uses a null callback, so the record is not returned to the caller; createWeatherRequest
     * throws for a null or empty id, a null requestId, or a requestId other than current, forecast
     * or nowcasting.
     */
    fun updateWeatherFromCache(locationId: String?, requestId: String?) {
        assertThread()
        val request = createWeatherRequest(locationId, requestId)
        val manager = WeatherManager.geti()
        val cache = manager.getCache()
        cache.asyncRequestRecord(request, null)
    }

    private fun assertThread() {
        if (!myIsMainThreadProtectionEnabled) return

        val dispatcher = RsSystemContext.getInstance().dispatcher
        dispatcher.assertThread()
    }

    /**
     * Recurses from visitedGeoLocationIndex toward 0, and index -1 ends the walk with null. Each
     * level fetches its cached record asynchronously and measures distance to the current
     * geo-location. A level outside the radius answers null without looking at lower indices. An
     * updated record is returned at once. Otherwise the answer from the lower index is combined
     * with this level's record as below. Example with a 15000 m radius: index 2 is 3 km away with
     * an expired record and index 1 is 20 km away; index 1 yields null, so index 2 returns its own
     * record if it has a downloadTime.
     */
    internal fun deepFindBestTransientWeatherRecord(async: Boolean, requestId: String, visitedGeoLocationIndex: Int, callback: WeatherCacheRecord.Callback) {
        assertThread()
        val visitedGeoLocations = myGeoLocationMonitor.visitedLocationIds
        if (visitedGeoLocationIndex == -1) {
            callback.run(null)
            return
        }

        val locationId = visitedGeoLocations!![visitedGeoLocationIndex]
        val oldInfo = LocationInfoCollection.geti().get(locationId)
        val request = createWeatherRequest(locationId, requestId)
        val cache = WeatherManager.geti().getCache()
        cache.asyncRequestRecord(request, object: WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                val oldEarthPosition = oldInfo.earthPosition
                val homeLocationId = geoLocationInfo.locationId
                val homeInfo = LocationInfoCollection.geti().get(homeLocationId)
                val homeEarthPosition = homeInfo.earthPosition
                // Distance is in meters, matching the radius; the log divides it by 1000 to show
                // kilometers.
                val distance = Utils.haversineDistance(oldEarthPosition.latitude, oldEarthPosition.longitude, homeEarthPosition.latitude, homeEarthPosition.longitude)
                val insideRadius = (distance < myTransientWeatherRadiusMeters)
                val updated = record != null && record.isUpdated()
                if (AppConfig.debugEnabled) {
                    AppConfig.logDebug("old geo-location, name=" + oldInfo.getName()
                            + ", id=" + oldInfo.getId()
                            + ", distance=" + (distance / 1000)
                            + ", insideRadius=" + insideRadius
                            + ", expired=" + (record?.isExpired ?: "null")
                            + ", updated=" + (if (record != null) updated else "null")
                            + ", home name=" + homeInfo.getName())
                }

                if (!insideRadius) { // outside the radius, not good
                    callback.run(null)
                    return
                }

                if (updated) {
                    callback.run(record)
                    return
                }

                // Captured under a new name because the inner callback's parameter shadows
                // `record`.
                val outerRecord = record
                deepFindBestTransientWeatherRecord(async, requestId, visitedGeoLocationIndex - 1, object : WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        // going down and from here returning result via callback
                        if (record != null && record.isUpdated()) {
                            callback.run(record)
                            return
                        }
                        if (outerRecord != null && !outerRecord.isExpired) {
                            if (outerRecord.downloadTime != null) {
                                callback.run(outerRecord)
                                return
                            }
                            // An unexpired record without a downloadTime is reported and falls
                            // through to the next choice instead of being returned.
                            CrashReporter.report(IllegalStateException("record.getDownloadTime() is null"))
                        }
                        if (record != null && !record.isExpired) {
                            if (record.downloadTime != null) {
                                callback.run(record)
                                return
                            }
                            CrashReporter.report(IllegalStateException("record.getDownloadTime() is null"))
                        }
                        // Last resort: this level's record even when expired, as long as it was
                        // downloaded at least once.
                        if (outerRecord?.downloadTime != null) {
                            callback.run(outerRecord)
                        } else {
                            callback.run(null)
                        }
                    }
                })
            }
        })
    }

    private fun dispatchOnChange(delta: LocationManagerDelta) {
        assertThread()
        // Runs only inside the task posted by apply(), so listeners always receive the delta later
        // on the dispatcher, not during the mutating call.
        onChange.dispatch(DataEvent(Event.Companion.change, delta))
    }

    /**
     * @return index of the last favorite at the head of recents, or -1 if there is none.
     */
    private fun findLastFavoriteLocationIndex(): Int {
        assertThread()
        var result = -1
        var i = 0
        val n = myRecentLocations.size
        // Counts only the unbroken run of favorites starting at index 0; for [fav, fav, plain,
        // fav] the loop stops at index 2 and returns 1.
        while (i < n) {
            val locationId = myRecentLocations.get(i)
            val recentLocation = myRecentLocationMap.get(locationId)!!
            if (!recentLocation.isFavorite) {
                break
            }
            result = i
            i++
        }
        return result
    }

    private fun purgeOldRecents() {
        assertThread()
        // Trims from the tail down to MAX_RECENT_LOCATIONS_COUNT, but stops as soon as the tail
        // entry is a favorite, which can leave the list over the limit.
        while (myRecentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            val id = myRecentLocations.get(myRecentLocations.size - 1)
            val recentLocation = myRecentLocationMap.get(id) as RecentLocation
            if (recentLocation.isFavorite) break
            myRecentLocations.removeAt(myRecentLocations.size - 1)
            myRecentLocationMap.remove(id)
            // With DebugFlags.crashlyticsEnabled set, a second copy of the removed id still in the
            // list throws.
            if (DebugFlags.crashlyticsEnabled && myRecentLocations.contains(id)) throw IllegalStateException("Duplicate location id $id")
            AppConfig.logTrace(LOG_TAG, "removeOldRecents: removing %s", id)
        }
    }

    /**
     * Brings listener registration and monitoring in line with myIsGeoLocationEnabled; the early
     * return keeps add/remove and request/release calls paired when called repeatedly.
     */
    private fun updateGeoLocationWatching() {
        assertThread()
        val needMonitor = myIsGeoLocationEnabled
        if (myIsMonitoringGeoLocation == needMonitor) return

        myIsMonitoringGeoLocation = needMonitor
        if (!needMonitor) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            myGeoLocationMonitor.releaseMonitoring()
            return
        }

        myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange)
        myGeoLocationMonitor.requestMonitoring()
    }

    /**
     * Sets up given location as HOME.
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        assertThread()
        if (info != null) {
            info.setAutoDetected(true)
            val id = info.getId()
            val serverInfo = info.getServerInfo()
            // For a district, the landscape is decided on its city's info. Any city landscape
            // other than the fixed village id is replaced with "#global".
            val cityInfo = if (serverInfo.isDistrict()) LocationInfoCollection.geti().get(serverInfo.cityId) else info
            if ("com.yowindow.village" != cityInfo!!.getLandscapeId()) cityInfo.setLandscapeId("#global")
            setFixedHomeId(id)
        }
        // Runs even when info is null, so "#home" is still selected with skipRecents set, leaving
        // recents unchanged.
        selectLocation("#home", true)
    }

    fun apply(): Boolean {
        assertThread()
        val dispatcher = RsSystemContext.getInstance().dispatcher
        // Clears myDelta before posting, so mutations made after apply() go into a fresh delta and
        // are not lost or reported twice. Returns false when no change was pending.
        val delta = myDelta
        if (delta != null) {
            myDelta = null
            dispatcher.postTask(object : Task2 {
                override fun run() {
                    dispatchOnChange(delta)
                }
            })
            return true
        }
        return false
    }

    fun clearRecents() {
        assertThread()
        myRecentLocations.clear()
        myRecentLocationMap.clear()
        // Only flags the change; a later apply() is needed for listeners to hear about it.
        invalidate()
    }

    fun createWeatherRequest(locationId: String?, requestId: String?): WeatherRequest {
        assertThread()
        return createWeatherRequest(locationId, requestId, null)
    }

    fun discardIpLocationInfo() {
        assertThread()
        // Clearing it lets startIpLocationDetectTask run again, since that method throws while an
        // IP location is known.
        myIpLocationInfo = null
    }

    fun dispose() {
        assertThread()
        // Detaches the listener without calling releaseMonitoring and then disposes the monitor
        // itself; the IP task is cancelled and the live timer stopped, each only if present.
        if (myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            myIsMonitoringGeoLocation = false
        }

        myGeoLocationMonitor.dispose()
        val ipLocationDetectTask = myIpLocationDetectTask
        if (ipLocationDetectTask != null) {
            ipLocationDetectTask.cancel()
            myIpLocationDetectTask = null
        }
        val liveTimer = myLiveTimer
        if (liveTimer != null) {
            liveTimer.stop()
            myLiveTimer = null
        }
    }

    /**
     * Loops through all visited geo-locations and looks for best weather record.
     */
    fun findBestTransientWeatherRecord(async: Boolean, requestId: String, callback: WeatherCacheRecord.Callback) {
        assertThread()
        val visitedGeoLocations = myGeoLocationMonitor.visitedLocationIds!!
        // With no visited geo-locations, the search falls back to the cached record of whatever
        // "#home" resolves to.
        if (visitedGeoLocations.size == 0) {
            val request = createWeatherRequest(resolveHomeId(), requestId)
            if (AppConfig.debugEnabled) AppConfig.logDebug("No geo-locations found, looking for resolved home weather, request...\n" + request)
            WeatherManager.geti().getCache().asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    if (AppConfig.debugEnabled) AppConfig.logDebug("resolved home, record...\n" + record)
                    callback.run(record)
                }
            })
            return
        }

        if (AppConfig.debugEnabled) AppConfig.logDebug("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...")
        // Starts at the last index of the visited list and walks toward 0; see
        // deepFindBestTransientWeatherRecord for the selection rules.
        deepFindBestTransientWeatherRecord(async, requestId, visitedGeoLocations.size - 1, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                callback.run(record)
            }
        })
    }

    /**
     * Returns short ids of the location's landscape items whose landscape info exists and is not
     * yet notified. Items with no landscape info are skipped. markAllLandscapesNotified flips
     * exactly this set.
     */
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        assertThread()
        if (locationId == null) return arrayOf()

        val location = LocationInfoCollection.geti().get(locationId)
        val items = location.getServerInfo().landscapeItems
        if (items == null || items.size == 0) return arrayOf()

        val list = ArrayList<String>()
        for (item in items) {
            val id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId)
            val landscapeInfo = LandscapeInfoCollection.geti().get(id)
            if (landscapeInfo == null || landscapeInfo.isNotified()) continue
            list.add(item.shortId!!)
        }
        val result = list.toTypedArray()
        return result
    }

    fun findProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        // Providers are looked up on the city, so a district uses its city's settings; null is
        // returned when the city info is missing.
        val cityId = resolveCityId(locationId)
        val i = LocationInfoCollection.geti().get(cityId)
        if (i != null) {
            // For the home's current weather, a station on the city info forces the city's
            // "current" provider and skips the fallbacks below.
            if (locationId == "#home" && requestId == "current" && i.getStationInfo() != null) {
                return i.getProviderId("current")
            }
            var providerId = i.getProviderId(requestId)
            // Falls back to the global provider only when WeatherManager reports that the client
            // dictates the provider for this request type.
            if (providerId == null && WeatherManager.geti().isClientDictatesProvider(requestId)) providerId = WeatherManager.geti().resolveProviderId(requestId)
            // Example: a forecast provider of "nws" for a city whose isUsa is false becomes
            // "yrno".
            if (requestId == "forecast" && providerId == "nws" && !i.isUsa) providerId = "yrno"
            return providerId
        }
        return null
    }

    fun getFixedHomeId(): String? {
        assertThread()
        return myFixedHomeId
    }

    fun getGeoLocationMonitor(): IGeoLocationMonitor {
        assertThread()
        return myGeoLocationMonitor
    }

    fun getIpLocationDetectTask(): LocationInfoDownloadTask? {
        assertThread()
        return myIpLocationDetectTask
    }

    /**
     * @return null, if ip location is not detected yet
     */
    fun getIpLocationInfo(): IpLocationInfo? {
        assertThread()
        return myIpLocationInfo
    }

    fun getLastGeoLocationId(): String? {
        assertThread()
        return geoLocationInfo.locationId
    }

    fun getLiveTimer(): IdleTimer? {
        assertThread()
        return myLiveTimer
    }

    /**
     * @return null if no recent locations found
     */
    fun getRecentLocation(): String? {
        assertThread()
        return if (myRecentLocations.isEmpty()) null else myRecentLocations.get(0)
    }

    fun getRecentLocations(): List<String> {
        assertThread()
        return Collections.unmodifiableList(myRecentLocations)
    }

    fun hasRecent(locationId: String?): Boolean {
        assertThread()
        // The id is compared as given, without resolveId, so "#home" or an unnormalized id does
        // not match a stored entry.
        return myRecentLocations.indexOf(locationId) != -1
    }

    fun invalidate() {
        assertThread()
        // Creates the pending delta if needed and marks everything changed; apply() still has to
        // post it.
        requestDelta().all = true
    }

    fun isFavorite(locationId: String?): Boolean {
        assertThread()
        // The cast throws when the id has no recent entry, so callers must pass an id that is in
        // recents, in its stored form.
        val r = myRecentLocationMap[locationId] as RecentLocation
        return r.isFavorite
    }

    fun isFixedHomeDefined(): Boolean {
        return myFixedHomeId != null
    }

    fun isGeoLocationEnabled(): Boolean {
        assertThread()
        return myIsGeoLocationEnabled
    }

    /**
     * May be false if IP detection is already done or IP detect task is not running yet.
     */
    fun isIpLocationDetectTaskPending(): Boolean {
        assertThread()
        val task = myIpLocationDetectTask
        return task != null && task.isRunning()
    }

    /**
     * Mark all location's landscapes as notified
     */
    fun markAllLandscapesNotified(locationId: String?) {
        assertThread()
        // Each changed landscape info is applied individually, then the whole collection is
        // applied once at the end.
        if (locationId == null) return

        val location = LocationInfoCollection.geti().get(locationId)
        val items = location.getServerInfo().landscapeItems
        if (items == null || items.size == 0) return
        for (item in items) {
            val id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId)
            val landscapeInfo = LandscapeInfoCollection.geti().get(id)
            if (landscapeInfo == null || landscapeInfo.isNotified()) continue
            landscapeInfo.setNotified(true)
            landscapeInfo.apply()
        }
        LandscapeInfoCollection.geti().apply()
    }

    fun putToRecents(recents: List<String>) {
        assertThread()
        AppConfig.logTrace(LOG_TAG, "putToRecents: %d", recents.size)
        // Only fills an empty manager. Every id is stored as a favorite, duplicates are skipped
        // (or thrown under the debug flag), and no purge or delta happens.
        if (!myRecentLocations.isEmpty() || !myRecentLocationMap.isEmpty()) throw IllegalStateException("Recents NOT empty")
        for (id in recents) {
            if (myRecentLocations.contains(id)) {
                if (DebugFlags.crashlyticsEnabled) throw IllegalStateException("Duplicate location $id")
                continue
            }
            myRecentLocations.add(id)
            myRecentLocationMap.put(id, RecentLocation(true))
        }
    }

    /**
     * Puts locationId to recents and purges old entries.
     */
    fun putToRecentsAndPurgeOld(id: String) {
        assertThread()
        // "#home" is reported, or thrown when DebugFlags.crashlyticsEnabled is set, but otherwise
        // still passed on; the private putToRecents then resolves it to a concrete id.
        if (id == "#home") {
            val e = IllegalStateException("Home location not allowed in recents")
            if (DebugFlags.crashlyticsEnabled) throw e
            CrashReporter.report(e)
        }
        putToRecents(id)
        purgeOldRecents()
    }

    fun readFavoriteLocationsJson(`object`: JSONObject?) {
        assertThread()
        // A null object leaves all state unchanged; otherwise the fixed home is cleared first, so
        // setFixedHomeId below never pushes an old home into recents.
        if (`object` == null) return

        myFixedHomeId = null
        myIsGeoLocationEnabled = JsonUtil.getBoolean(`object`, "geoLocationEnabled", false)
        val lastResolvedJ = if (`object`.has("geoLocation")) `object`.getJSONObject("geoLocation") else null
        val lastGeoLocationJ = if (`object`.has("lastGeoLocation")) `object`.getJSONObject("lastGeoLocation") else null
        // Geo-location state is read only when at least one of the two keys is present;
        // writeFavoriteLocationsJson writes only "geoLocation".
        if (lastResolvedJ != null || lastGeoLocationJ != null) {
            geoLocationInfo.readJson(lastResolvedJ, lastGeoLocationJ)
            geoLocationInfo.apply()
        }
        val ipLocationJ = if (`object`.has("ipLocation")) `object`.getJSONObject("ipLocation") else null
        if (ipLocationJ != null) {
            if (myIpLocationInfo == null) {
                myIpLocationInfo = IpLocationInfo()
            }
            myIpLocationInfo!!.readJson(ipLocationJ)
        }
        // A home id unknown to LocationInfoCollection is logged and ignored, leaving no fixed
        // home.
        val homeId = JsonUtil.getString(`object`, "homeLocationId")
        if (homeId != null) {
            val info = LocationInfoCollection.geti().get(homeId)
            if (info != null) {
                try {
                    setFixedHomeId(homeId)
                } catch (e: DuplicateRecentLocationException) {
                    AppConfig.logException(e)
                    CrashReporter.report(e)
                }
            } else {
                AppConfig.logWarning("home not found in LocationInfoCollection, homeId=" + homeId)
            }
        }
        // Geo, IP and home state are read before this point because resolveId uses them to resolve
        // a stored "#home". An unknown id falls back to the fixed home, or to "#home" when there
        // is none.
        var id = JsonUtil.getString(`object`, "selectedId")
        if (id != null) {
            var resolvedSelectedId = resolveId(id)
            val resolvedSelected = LocationInfoCollection.geti().get(resolvedSelectedId)
            if (resolvedSelected == null) {
                AppConfig.logWarning("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId)
                id = myFixedHomeId ?: "#home"
            }
            selectedId = id
        }
        // The full-change delta is only left pending; the caller must call apply() to notify
        // listeners.
        val delta = requestDelta()
        delta.all = true
        myDelta = delta
    }

    @Throws(JSONException::class)
    fun readRecentLocationsJson(`object`: JSONObject?) {
        assertThread()
        readRecentLocationsJson(`object`, false)
    }

    fun removeRecent(locationId: String) {
        assertThread()
        AppConfig.logTrace(LOG_TAG, "removeRecent: %s", locationId)
        // remove() deletes only the first occurrence. Any remaining copies throw under the debug
        // flag, or otherwise are filtered out into a new list.
        myRecentLocations.remove(locationId)
        if (DebugFlags.crashlyticsEnabled && myRecentLocations.contains(locationId)) throw DuplicateRecentLocationException("Location was NOT removed " + locationId)
        if (myRecentLocations.contains(locationId)) {
            val items = ListUtil.filter(myRecentLocations, object: ListUtil.Condition<String>() {
                override fun condition(): Boolean {
                    return item != locationId
                }
            })
            myRecentLocations = items
        }
        myRecentLocationMap.remove(locationId)
        requestDelta().recents = true
    }

    fun requestDelta(): LocationManagerDelta {
        assertThread()
        // Returns the same pending object until apply() clears it, so flags set by successive
        // calls accumulate into one notification.
        var delta = myDelta
        if (myDelta == null) {
            delta = LocationManagerDelta()
            myDelta = delta
        }
        return delta!!
    }

    /**
     * @return null in case of null locationId or when location info is not found
     */
    fun resolveCityId(locationId: String?): String? {
        assertThread()
        val id = resolveId(locationId)
        val info = LocationInfoCollection.geti().get(id)
        if (info == null) {
            // A missing location is reported to CrashReporter together with the id that was asked
            // for.
            CrashReporter.report("locationId", locationId)
            CrashReporter.report(IllegalStateException("location not found for id"))
            return null
        }
        return info.resolveCityId()
    }

    fun resolveDefaultProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        // Ignores any user-chosen provider: takes the city's server default, else the global
        // resolution.
        val cityId = resolveCityId(locationId)
        val info = LocationInfoCollection.geti().get(cityId)
        val providerId = info.getServerInfo().getProviderId(requestId)
        return providerId ?: WeatherManager.geti().resolveProviderId(requestId)
    }

    /**
     * If geo-location is installed, we resolve home to geo-location.
     * If home id is installed resolve to it.
     */
    fun resolveHomeId(): String {
        assertThread()
        // Relies on resolveId's "#home" branch, which always returns a value.
        return resolveId("#home")!!
    }

    fun resolveId(locationId: String?): String? {
        assertThread()
        if (locationId == null) return null
        if (locationId == "#home") {
            // Order for "#home": geo-location when enabled and known, then the fixed home, then
            // the IP location, then the built-in id. Example: geo enabled but
            // geoLocationInfo.locationId null with fixed home "X" gives "X".
            if (myIsGeoLocationEnabled) {
                val geoLocationId = geoLocationInfo.locationId
                if (geoLocationId != null) return geoLocationId
            }
            val fixedHomeId = myFixedHomeId
            if (fixedHomeId != null) return fixedHomeId

            val ipLocationInfo = myIpLocationInfo
            return if (ipLocationInfo != null)
                ipLocationInfo.getLocationId()
            else
                "2640729"
        }
        // Other ids, including already concrete ones, pass through LocationUtil.normalizeId.
        return LocationUtil.normalizeId(locationId)
    }

    /**
     * Resolve provider of this request.
     * This function first looks to the providers stored in LocationInfo,
     * then to the global providers and the default server providers.
     * In case of "current" home stationInfo can specify its provider.
     */
    fun resolveProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        val cityId = resolveCityId(locationId)
        val i = LocationInfoCollection.geti().get(cityId)

        // Each step is tried only while the previous ones gave null. The "nws" to "yrno" swap is
        // repeated at the end because the later fallbacks can also produce "nws".
        var providerId = findProviderId(locationId, requestId)
        if (providerId == null) providerId = WeatherManager.geti().getProviderId(requestId)
        if (providerId == null) providerId = i.getServerInfo().getProviderId(requestId)
        if (providerId == null && requestId == "forecast" && i.isUsa) providerId = WeatherManager.geti().getUsaForecastProviderId()
        if (providerId == null) providerId = WeatherManager.geti().resolveProviderId(requestId)
        if (requestId == "forecast" && providerId == "nws" && !i.isUsa) providerId = "yrno"
        return providerId
    }


    fun selectLocation(id: String) {
        assertThread()
        selectLocation(id, false)
    }

    fun selectLocation(id: String, skipRecents: Boolean) {
        assertThread()
        AppConfig.logTrace(LOG_TAG, "selectLocation: id=%s, sr=%b", id, skipRecents)
        // Compared with the raw id, so selecting a concrete id equal to what "#home" resolves to
        // still counts as a change.
        if (selectedId == id) return

        val locationId = resolveId(id)

        // Recents are updated only when not skipped and the id resolves; a resolved id without
        // location info is reported and the selection is abandoned.
        if (locationId != null && !skipRecents) {
            if (id == "#home") {
                val e = IllegalStateException("Home location not allowed in recents")
                if (DebugFlags.crashlyticsEnabled) throw e
                CrashReporter.report(e)
            }
            val location = LocationInfoCollection.geti().get(locationId)
            Utils.assertNotNull(location, "info missing, id=" + id)
            if (location == null) {
                CrashReporter.report(IllegalStateException("info missing, id=" + id))
                return
            }
            putToRecentsAndPurgeOld(id)
        }

        selectedId = id
        requestDelta().selection = true
    }

    /**
     * Sets given location id as "favorite".
     */
    fun setFavoriteLocation(locationId: String, value: Boolean) {
        assertThread()
        AppConfig.logTrace(LOG_TAG, "setFavoriteLocation: %s, %b", locationId, value)
        if (locationId == "#home") throw RuntimeException("Home location not allowed in favorites")
        val id = resolveId(locationId)!!
        if (TextUtils.isEmpty(id)) CrashReporter.report(IllegalStateException("locationId can't be null or empty"))
        if (!myRecentLocationMap.containsKey(id)) throw RuntimeException("unknown location id" + id)
        val recentLocation = myRecentLocationMap.get(id)!!
        if (recentLocation.isFavorite == value) return
        recentLocation.isFavorite = value
        // The id is removed and reinserted right after the favorites that remain at the head.
        // Example: [A*, B*, C, D], favoriting D gives [A*, B*, D*, C] and RecentMoved(3, 2).
        // Unfavoriting A gives [B*, D*, A, C] and RecentMoved(0, 2).
        val oldIndex = myRecentLocations.indexOf(id)
        myRecentLocations.remove(id)
        var lastFavoriteIndex = findLastFavoriteLocationIndex()
        val newIndex = if (lastFavoriteIndex >= 0) lastFavoriteIndex + 1 else 0
        val contains = myRecentLocations.contains(id)
        if (DebugFlags.crashlyticsEnabled && contains) throw IllegalStateException("Duplicate location " + locationId)
        if (!contains) myRecentLocations.add(newIndex, id)
        onRecentMoved.dispatch(RecentMoved(oldIndex, newIndex))
        // Flags selection, not recents, even though only the order changed.
        requestDelta().selection = true
    }

    fun setFixedHomeId(homeId: String?) {
        assertThread()
        // Replacing an existing home pushes the old home into recents and marks everything
        // changed. A first assignment only flags home. A null value is asserted and logged but
        // still stored.
        if (myFixedHomeId == homeId) return

        Utils.assertNotNull(homeId, "Setting fixedHomeId to null")
        if (homeId == null) AppConfig.logWarning("setFixedHomeId(), myFixedHomeId is null")
        val oldHomeId = myFixedHomeId
        myFixedHomeId = homeId
        if (homeId != null && oldHomeId != null) {
            putToRecents(oldHomeId)
            requestDelta().all = true
        }
        requestDelta().home = true
    }

    fun setGeoLocationEnabled(enabled: Boolean) {
        assertThread()
        if (myIsGeoLocationEnabled == enabled) return

        // Flags home because resolveId("#home") depends on this flag, then starts or stops
        // monitoring to match.
        myIsGeoLocationEnabled = enabled
        requestDelta().home = true
        updateGeoLocationWatching()
    }

    fun setGeoLocationMonitor(monitor: IGeoLocationMonitor) {
        assertThread()
        // The first call only stores the monitor. Replacing it disposes the old one, while the
        // myIsMonitoringGeoLocation flag keeps its value.
        if (!this::myGeoLocationMonitor.isInitialized) {
            myGeoLocationMonitor = monitor
            return
        }
        if (myGeoLocationMonitor == monitor) return

        myGeoLocationMonitor.dispose()
        myGeoLocationMonitor = monitor
    }

    fun setMainThreadProtectionEnabled(value: Boolean) {
        // No assertThread here, since this setter switches that check on and off.
        myIsMainThreadProtectionEnabled = value
    }

    fun setTransientWeatherRadiusMeters(value: Long) {
        assertThread()
        if (myTransientWeatherRadiusMeters == value) return
        myTransientWeatherRadiusMeters = value
    }

    fun start() {
        assertThread()
        // Starts geo monitoring if already enabled and creates a 60000 ms IdleTimer, exposed by
        // getLiveTimer and stopped by dispose.
        updateGeoLocationWatching()
        val liveTimer = IdleTimer(60000)
        liveTimer.start()
        myLiveTimer = liveTimer
    }

    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        assertThread()
        // Throws while an IP location is known; call discardIpLocationInfo first to re-detect.
        if (myIpLocationInfo != null) throw IllegalStateException("myIpLocationInfo is already known")
        val request = ServerLocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"

        val task = LocationInfoDownloadTask(request, this)
        task.setName("IpLocationDetectTask")
        // The finish listener is registered before start(), and the task is kept so that dispose()
        // can cancel it.
        task.onFinishSignal.add(onIpLocationDetectFinish)
        task.start()
        myIpLocationDetectTask = task
        return task
    }

    fun writeFavoriteLocationsJson(`object`: JSONObject) {
        assertThread()
        JsonUtil.putBoolean(`object`, "geoLocationEnabled", myIsGeoLocationEnabled)
        JsonUtil.putString(`object`, "homeLocationId", myFixedHomeId)
        // Writes the raw selectedId, so a selected "#home" stays an alias and is resolved again on
        // read.
        JsonUtil.putString(`object`, "selectedId", selectedId)

        val lastGeoLocationJ = JSONObject()
        geoLocationInfo.writeJson(lastGeoLocationJ)
        JsonUtil.putObjectSafe(`object`, "geoLocation", lastGeoLocationJ)

        val ipLocationInfo = myIpLocationInfo
        if (ipLocationInfo != null) {
            val ipLocationJ = JSONObject()
            ipLocationInfo.writeJson(ipLocationJ)
            JsonUtil.putObjectSafe(`object`, "ipLocation", ipLocationJ)
        }
    }

    /**
     * Writes ids in list order, so the favorite prefix and recency survive a save and load.
     */
    fun writeRecentLocationsJson(`object`: JSONObject) {
        assertThread()
        AppConfig.logTrace(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size)
        val array = JSONArray()
        JsonUtil.putArraySafe(`object`, "location", array)
        var i = 0
        val n = myRecentLocations.size
        while (i < n) {
            val id = myRecentLocations.get(i)
            val recentLocation = myRecentLocationMap.get(id)

            val info = LocationInfoCollection.geti().get(id)
            // Ids without location info are reported and left out of the saved array.
            if (info == null) {
                CrashReporter.report("id", id)
                CrashReporter.report(IllegalStateException("location info is null, save skipped"))
                i++
                continue
            }

            val ob = JSONObject()
            JsonUtil.putString(ob, "id", id)
            // The flag is written only when true; readRecentLocationsJson defaults a missing flag
            // to false.
            if (recentLocation!!.isFavorite) JsonUtil.putBoolean(ob, "isFavorite", true)

            try {
                // Writing at index length() appends the object to the end of the array.
                array.put(array.length(), ob)
            } catch (e: JSONException) {
                // ignored
            }

            i++
        }
    }

    fun createWeatherRequest(locationId: String?, requestId: String?, providerId: String?): WeatherRequest {
        assertThread()
        if (locationId == null) throw IllegalArgumentException("locationId is null")
        if (locationId == "") throw IllegalArgumentException("locationId is an empty string")
        if (requestId == null) throw IllegalArgumentException("requestId is null")
        if (requestId != "current" && requestId != "forecast" && requestId != "nowcasting") throw IllegalArgumentException("Unexpected requestId=" + requestId)

        // The request carries the resolved id, but findProviderId gets the raw id so the "#home"
        // station rule can apply.
        val resolvedId = resolveId(locationId)!!
        val request = WeatherRequest(resolvedId, requestId)
        request.setProviderId(providerId ?: findProviderId(locationId, requestId))
        // Only current-weather requests get a params map, carrying the station id and an "icao"
        // entry when the location has them.
        if (requestId == "current") {
            request.params = HashMap<String, String>()
            val info = LocationInfoCollection.geti().get(resolvedId)
            if (info != null) {
                val stationInfo = info.getStationInfo()
                request.setStationId(stationInfo?.getId())
                val icao = info.getIcao()
                if (icao != null) {
                    request.params.put("icao", icao)
                }
            }
        }
        return request
    }

    @Throws(JSONException::class)
    fun readRecentLocationsJson(`object`: JSONObject?, forceFavorite: Boolean) {
        assertThread()
        if (`object` == null) return
        val obArray = JsonUtil.toArray(`object`.get("location"))
        // At most MAX_RECENT_LOCATIONS_COUNT array slots are examined, before skipping. Example:
        // 100 stored entries with 5 unknown ones among the first 70 yield 65 recents.
        val count = Math.min(obArray.length(), MAX_RECENT_LOCATIONS_COUNT)
        // Replaces the list but leaves existing myRecentLocationMap entries in place.
        myRecentLocations = ArrayList<String>()
        AppConfig.logTrace(LOG_TAG, "readRecentLocationsJson: %d", count)
        for (i in 0..count - 1) {
            val ob = obArray.get(i)
            if (ob !is JSONObject) {
                AppConfig.logInfo("LocationManager.readRecentLocationsJson()", "ob=" + ob)
                continue
            }
            val arrayObject = obArray.getJSONObject(i)
            // An entry without an id throws and aborts the rest of the read; forceFavorite marks
            // every restored entry favorite.
            val id = JsonUtil.getString(arrayObject, "id") ?: throw NullPointerException("id is null")
            var favorite = JsonUtil.getBoolean(arrayObject, "isFavorite", false)
            if (forceFavorite) favorite = true
            val normalizedId = LocationUtil.normalizeIdNotNull(id)
            val info = LocationInfoCollection.geti().get(normalizedId)

            if (info == null) {
                AppConfig.logWarning("LocationManager.readRecentLocationsJson() " + "info missing, location restore skipped")
                CrashReporter.report("id", normalizedId)
                CrashReporter.report(IllegalStateException("info missing, location restore skipped"))
                continue
            }

            myRecentLocations.add(normalizedId)
            myRecentLocationMap.put(normalizedId, RecentLocation(favorite))
        }
        // Leaves a full-change delta pending; apply() must be called to notify listeners.
        val delta = requestDelta()
        delta.all = true
        myDelta = delta
    }

    private fun putToRecents(id: String) {
        assertThread()
        AppConfig.logTrace(LOG_TAG, "putToRecents: %s", id)
        var locationId = id
        if (TextUtils.isEmpty(locationId)) {
            if (DebugFlags.crashlyticsEnabled) throw RuntimeException("locationId can't be null or empty")
            AppConfig.info("locationId can't be null or empty")
        }
        // Without the debug flag, "#home" is logged with the stack trace and replaced by its
        // resolved id, so the alias never enters recents.
        if (locationId == "#home") {
            if (DebugFlags.crashlyticsEnabled) throw RuntimeException("Home location not allowed in recents")
            val thread = Thread.currentThread()
            AppConfig.logInfo("Home location not allowed in recents", Utils.stackTraceElementsToString(thread.getStackTrace()))
            locationId = resolveId(locationId)!!
        }
        val had = myRecentLocationMap.containsKey(locationId)
        if (had) {
            val recentLocation = myRecentLocationMap.get(locationId)!!
            // no need to change recent locations collection order
            if (recentLocation.isFavorite) return
            myRecentLocations.remove(locationId)
        }
        // now locationId is absent in the myRecentLocations collection
        val lastFavoriteIndex = findLastFavoriteLocationIndex()
        // Inserted right after the favorite prefix. Example: [A*, B, C] with C put gives [A*, C,
        // B].
        val newIndex = if (lastFavoriteIndex >= 0) lastFavoriteIndex + 1 else 0
        // Under the debug flag a leftover duplicate throws; otherwise the id is inserted only if
        // absent.
        if (!DebugFlags.crashlyticsEnabled || !myRecentLocations.contains(locationId)) {
            if (!myRecentLocations.contains(locationId)) myRecentLocations.add(newIndex, locationId)
        } else {
            throw IllegalStateException("Duplicate location id=" + locationId)
        }
        if (!had) {
            myRecentLocationMap.put(locationId, RecentLocation())
        }
        // The final consistency check between list and map runs only when
        // DebugFlags.crashlyticsEnabled is set.
        if (!DebugFlags.crashlyticsEnabled || myRecentLocations.contains(locationId) && myRecentLocationMap.containsKey(locationId)) return

        throw IllegalStateException("Inconsistent recent location collection state")
    }

    /**
     * Holds the per-id favorite flag kept in myRecentLocationMap.
     */
    private class RecentLocation
    /**
     * @param isFavorite by default is false
     */
    @JvmOverloads constructor(var isFavorite: Boolean = false)

    /**
     * Sent through onRecentMoved with the change event type.
     */
    class RecentMoved(
            /**
             * Index before location id was moved
             */
            @JvmField var from: Int,
            /**
             * Index after location id was moved
             */
            @JvmField var to: Int) : Event(Event.Companion.change)

    companion object {
        // Caps both the purge in putToRecentsAndPurgeOld and the number of entries examined by
        // readRecentLocationsJson.
        const val MAX_RECENT_LOCATIONS_COUNT: Int = 70
        private const val LOG_TAG = "LocationManager"

        @JvmStatic
        fun formatEarthCoordinate(value: Double): String {
            // Locale.US forces a period as the decimal separator on any device locale. Example:
            // 51.507351 becomes "51.50735".
            return String.format(Locale.US, "%.5f", value)
        }
    }
}
