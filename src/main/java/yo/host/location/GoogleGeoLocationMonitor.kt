/*
 * Keeps the current geo location's location info up to date. A LocationProvider reports fixes and
 * failures through two listeners. Each fix is checked by haversine distance against the stored geo
 * location, and when it has moved more than 1000 m a download starts through either the foreground
 * or the background downloader. Monitoring runs while a requestMonitoring call is unreleased or a
 * GeoLocationRequestTask is registered, and while it runs, session-tracker changes trigger a
 * re-check. onLocationInfoKnown stores a result in the manager and the visited-id list, then
 * notifies listeners and tasks. androidLocationMonitor must be assigned before any other member is
 * used.
 */
package yo.host.location

import android.content.Context
import android.location.Location
import app.core.AppConfig
import app.core.AppException
import app.event.Event
import app.event.Listener
import app.core.platform.location.AndroidLocationRequestTask
import app.core.platform.location.LocationProvider
import app.core.location.config.MonitorConfig
import app.signal.Signal
import rs.lib.util.Utils
import yo.host.Host
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.geo.IGeoLocationMonitor

/**
 * Monitors the geo location and downloads location info when the location moves far enough.
 */
class GoogleGeoLocationMonitor(myLocationManager: LocationManager, private var myContext: Context) : IGeoLocationMonitor {

    protected var myLocationManager: LocationManager = myLocationManager
        private set
    /**
     * Mirrors the last needMonitoring value applied by updateMonitoring. addLocationRequestTask
     * reads it to choose between answering a new task at once and starting monitoring.
     */
    private var started = false
    /**
     * Backing field for androidLocationMonitor, and null until a provider is assigned.
     */
    private var locationMonitor: LocationProvider? = null
    /**
     * One-shot request task started by requestMonitoring. It is non-null only while running and is
     * cleared when it finishes.
     */
    private var locationRequestTask: AndroidLocationRequestTask? = null
    /**
     * Number of requestMonitoring calls not yet balanced by releaseMonitoring. Any nonzero value
     * keeps monitoring on.
     */
    private var monitoringRequestCount = 0
    /**
     * Dispatched with null each time onLocationInfoKnown stores a new geo location.
     */
    override val onLastGeoLocationChange = Signal<Event?>()

    /**
     * Ids of visited locations, the most recent one last
     */
    override val visitedLocationIds = ArrayList<String>()

    /**
     * List of unfinished location requests
     */
    private var locationRequestTasks = ArrayList<GeoLocationRequestTask>()

    /**
     * Last known location info
     */
    var locationInfo: LocationInfo? = null
        private set

    /**
     * This is a foreground location info downloader
     */
    private val foregroundLocationInfoDownloader: ForegroundLocationInfoDownloader

    /**
     * This is a background location info downloader.
     * It is only used in background when the remote config does not forbid aggressive download.
     */
    private var backgroundLocationInfoDownloader: SingleLocationInfoDownloader? = null

    /**
     * Currently used LocationInfoDownloader
     */
    private var locationInfoDownloader: LocationInfoDownloader
    /**
     * The listeners are kept as fields so the setter can remove the same instances from the
     * provider's signals. A null event value throws because of the !!.
     */
    private val locationListener: Listener<Location> = object : Listener<Location> {
        override fun onEvent(value: Location?) {
            onLocationReceived(value!!)
        }
    }
    private val failureListener: Listener<AppException> = object : Listener<AppException> {
        override fun onEvent(value: AppException?) {
            onGeoLocationFailure(value!!)
        }
    }
    /**
     * On a session state change, compares the provider's last fix with the stored geo location and
     * may start a download with locationChange=true. The early return when there is no fix also
     * keeps igniteLocationInfoTask from throwing.
     */
    private val backgroundStateListener: Listener<Event> = object : Listener<Event> {
        override fun onEvent(value: Event?) {
            AppConfig.log("GoogleGeoLocationMonitor.onBackgroundStateChange()")
            if (androidLocationMonitor.location == null) return
            val geoLocationInfo = myLocationManager.geoLocationInfo
            val lastLatitude = geoLocationInfo.latitude
            val lastLongitude = geoLocationInfo.longitude
            val needDownloadLocationInfo = needDownloadLocationInfo(lastLatitude, lastLongitude, androidLocationMonitor.location)
            if (needDownloadLocationInfo) {
                igniteLocationInfoTask(true)
            }
        }
    }

    /**
     * The location source, it must be assigned before use.
     */
    var androidLocationMonitor: LocationProvider
        get() {
            return locationMonitor ?: throw NullPointerException("myAndroidLocationMonitor is not assigned yet")
        }
        set(monitor) {
            // Reassigning the same provider is ignored, so its listeners are never added twice.
            if (monitor == locationMonitor) return
            // The previous provider is detached and released so it stops feeding this monitor.
            if (locationMonitor != null) {
                locationMonitor!!.locationSignal.remove(locationListener)
                locationMonitor!!.failureSignal.remove(failureListener)
                locationMonitor!!.release()
            }
            locationMonitor = monitor
            monitor.locationSignal.add(locationListener)
            monitor.failureSignal.add(failureListener)
        }

    private fun startAndroidLocationRequestTask() {
        if (locationRequestTask != null) {
            throw IllegalStateException("myAndroidLocationRequestTask is already running")
        }
        // createRequestTask may return null. In that case nothing starts and locationRequestTask
        // stays null.
        val task = androidLocationMonitor.createRequestTask()
        locationRequestTask = task
        if (task != null) {
            // When the task finishes, the field is cleared and updateMonitoring decides whether
            // continuous monitoring should start.
            task.onFinishSignal.addOnce(object : Listener<Event> {
                override fun onEvent(value: Event?) {
                    locationRequestTask = null
                    updateMonitoring()
                }
            })
            task.start()
        }
    }

    /**
     * Called once from init and again before every download, so a change in session state or
     * remote config can switch downloaders.
     */
    private fun createLocationInfoDownloader(): LocationInfoDownloader {
        val remoteConfig = Host.getInstance().settings
        val backgroundMonitor = Host.getInstance().sessionTracker
        // The background downloader is chosen only when it exists (see init), background downloads
        // can be scheduled and aggressive download is allowed.
        val backgroundDownloader = backgroundLocationInfoDownloader
        if (backgroundDownloader != null && backgroundMonitor.canScheduleDownloads() && !remoteConfig.isAggressiveDownloadForbidden) {
            return backgroundDownloader
        }
        return foregroundLocationInfoDownloader
    }

    private fun updateMonitoring() {
        // For example, one unreleased requestMonitoring and no tasks gives true, while zero
        // requests and zero tasks gives false.
        val needMonitoring = monitoringRequestCount != 0 || locationRequestTasks.size != 0
        if (debug) {
            AppConfig.log("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        }
        // Nothing changes when the provider is already in the wanted state, and started is updated
        // only past this check.
        if (androidLocationMonitor.isStarted == needMonitoring) return
        val backgroundMonitor = Host.getInstance().sessionTracker
        started = needMonitoring
        if (!needMonitoring) {
            // Stopping also unsubscribes from session changes, so backgroundStateListener is
            // registered only while monitoring runs.
            androidLocationMonitor.stopMonitoring()
            backgroundMonitor.changeEvent.remove(backgroundStateListener)
            return
        }
        androidLocationMonitor.startMonitoring()
        backgroundMonitor.changeEvent.add(backgroundStateListener)
    }

    /**
     * Removes the session listener if it is present and releases the provider, which throws if
     * none was ever assigned. It then releases the foreground downloader and cancels any
     * background download.
     */
    override fun dispose() {
        val backgroundMonitor = Host.getInstance().sessionTracker
        if (backgroundMonitor.changeEvent.contains(backgroundStateListener)) {
            backgroundMonitor.changeEvent.remove(backgroundStateListener)
        }
        androidLocationMonitor.release()
        foregroundLocationInfoDownloader.release()
        backgroundLocationInfoDownloader?.cancelDownload()
    }

    override fun releaseHighAccuracy() {
        androidLocationMonitor.releaseHighAccuracy()
    }

    override fun releaseMonitoring() {
        // An unbalanced release throws instead of letting the count go negative.
        if (monitoringRequestCount == 0) throw IllegalStateException("myMonitoringRequestCount is 0")
        monitoringRequestCount--
        updateMonitoring()
    }

    override fun requestHighAccuracy() {
        androidLocationMonitor.requestHighAccuracy()
    }

    override fun requestMonitoring() {
        // The count grows even when monitoring is already running. Continuous monitoring itself
        // starts later, when the request task finishes and calls updateMonitoring.
        monitoringRequestCount++
        if (androidLocationMonitor.isStarted) return
        if (locationRequestTask != null) return
        startAndroidLocationRequestTask()
    }

    /**
     * While monitoring, a new task gets the current fix and cached info at once if info is known
     * and no download is pending. Otherwise it waits for the next notification. When not
     * monitoring, the non-empty task list makes updateMonitoring start it.
     */
    fun addLocationRequestTask(task: GeoLocationRequestTask) {
        locationRequestTasks.add(task)
        if (started) {
            if (locationInfo != null) {
                if (!locationInfoDownloader.isPending) {
                    task.onLocationLoaded(androidLocationMonitor.location, locationInfo, null)
                }
            }
        } else {
            updateMonitoring()
        }
    }

    fun removeLocationRequestTask(requestTask: GeoLocationRequestTask?) {
        // Removing the last task may drop needMonitoring to false and stop the provider.
        locationRequestTasks.remove(requestTask)
        updateMonitoring()
    }

    protected fun onLocationReceived(location: Location) {
        if (debug) {
            AppConfig.log("GeoLocationMonitor.locationReceived(), lat=" + location.latitude + ", lon=" + location.longitude)
        }
        val geoLocationInfo = myLocationManager.geoLocationInfo
        var needDownload = needDownloadLocationInfo(geoLocationInfo.latitude, geoLocationInfo.longitude, location)
        if (debug) {
            AppConfig.log("lastGeoInfo.needDownload=" + needDownload + ", lastGeoInfo.getLatitude()=" + geoLocationInfo.latitude
                    + ", lastGeoInfo.getLongitude()=" + geoLocationInfo.longitude)
        }
        // If the stored location is still close enough, any pending download is cancelled as no
        // longer needed.
        val pending = locationInfoDownloader.isPending
        if (!needDownload) {
            if (pending) {
                locationInfoDownloader.cancel()
            }
        } else {
            // With a download pending, the new fix is measured against the pending download's
            // coordinates instead. If it lies within 1000 m of them, the pending download
            // continues and the tasks are not notified now.
            if (pending) {
                val pendingLocation = locationInfoDownloader.location ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=$locationInfoDownloader")
                needDownload = needDownloadLocationInfo(pendingLocation.latitude, pendingLocation.longitude, location)
                if (debug) {
                    AppConfig.log("pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" + pendingLocation.latitude
                            + ", pendingLocation.getLongitude()=" + pendingLocation.longitude)
                }
                if (!needDownload) {
                    return
                }
                locationInfoDownloader.cancel()
            }
        }
        if (needDownload) {
            igniteLocationInfoTask(false)
        } else {
            // With no download needed, every task gets the new fix together with the cached info.
            for (i in 0 until locationRequestTasks.size) {
                locationRequestTasks[i].onLocationLoaded(location, locationInfo, null)
            }
        }
    }

    protected fun onGeoLocationFailure(e: AppException?) {
        for (i in 0 until locationRequestTasks.size) {
            // A failure reaches every task as a null location, null info and the exception.
            locationRequestTasks[i].onLocationLoaded(null, null, e)
        }
    }

    /**
     * Location info needs a download when the location is more than 1000 m away
     * from the given coordinates, or when those coordinates are unknown.
     */
    private fun needDownloadLocationInfo(lastLatitude: Double, lastLongitude: Double, location: Location?): Boolean {
        // The location must be non-null. When useDebugLocation is set, the debug coordinates
        // replace the fix.
        var currentLatitude = location!!.latitude
        var currentLongitude = location.longitude
        if (useDebugLocation) {
            currentLatitude = debugLatitude
            currentLongitude = debugLongitude
        }
        var needDownload = true
        // NaN last coordinates mean no known position, so a download is always needed.
        if (!lastLatitude.isNaN() && !lastLongitude.isNaN()) {
            val distance = Utils.haversineDistance(lastLatitude, lastLongitude, currentLatitude, currentLongitude)
            // For example, 1200 m gives true, while 800 m or exactly 1000 m gives false.
            needDownload = distance > 1000.0
            if (debug && !LocationProvider.debugMode) {
                AppConfig.log("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + needDownload + "\n"
                        + "distance between location and last lastGeoLocation is " + distance + " meters")
            }
        }
        return needDownload
    }

    fun onLocationInfoKnown(latitude: Double, longitude: Double, info: LocationInfo) {
        // The info must carry an id.
        val locationId = info.getId()!!

        // collect visited locationIds
        AppConfig.log("GeoLocationMonitor.locationInfoKnown(), add visited location=" + locationId)
        // Moves an existing id to the end, so the list never holds duplicates.
        val index = visitedLocationIds.indexOf(locationId)
        if (index != -1) {
            visitedLocationIds.removeAt(index)
        }
        visitedLocationIds.add(locationId)
        // For example, 50 distinct ids plus a new one makes 51, and index 0, the oldest, is
        // dropped.
        if (visitedLocationIds.size > 50) {
            visitedLocationIds.removeAt(0)
        }
        locationInfo = info
        if (debug) {
            AppConfig.log("id=" + locationId + ", name=" + locationInfo!!.formatTitleWithSubtitle())
        }
        // The id must already be present in LocationInfoCollection. The check runs after the
        // visited list and locationInfo have already changed.
        if (LocationInfoCollection.geti().get(locationId) == null) {
            throw RuntimeException("LocationInfo is null for locationId=$locationId")
        }
        // The new coordinates and id are stored in the manager's geo location info and committed
        // with apply before listeners are told.
        val geoLocationInfo = myLocationManager.geoLocationInfo
        geoLocationInfo.setCoordinates(latitude, longitude)
        geoLocationInfo.setLocationId(locationId)
        geoLocationInfo.apply()
        onLastGeoLocationChange.dispatch(null)
        for (i in 0 until locationRequestTasks.size) {
            locationRequestTasks[i].onLocationLoaded(androidLocationMonitor.location, info, null)
        }
    }

    private fun igniteLocationInfoTask(locationChange: Boolean) {
        val backgroundMonitor = Host.getInstance().sessionTracker
        val isBackground = backgroundMonitor.canScheduleDownloads()
        if (debug) {
            AppConfig.log("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=$isBackground")
        }
        // A fix is required. Both callers check for one first, either through onLocationReceived
        // or the early return in backgroundStateListener.
        if (androidLocationMonitor.location == null) {
            throw IllegalStateException("igniteLocationInfoLoad(), myLocation is null, skipped")
        }
        val remoteConfig = Host.getInstance().settings
        // The foreground downloader's idle flag follows the remote config at every download.
        foregroundLocationInfoDownloader.idle = remoteConfig.isAggressiveDownloadForbidden
        val location: Location? = androidLocationMonitor.location
        val infoDownloader = createLocationInfoDownloader()
        AppConfig.log("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + isBackground
                + ", infoDownloader=" + (if (infoDownloader === foregroundLocationInfoDownloader) "foreground" else "background")
                + ", myLocationInfoDownloader=" + (if (locationInfoDownloader !== foregroundLocationInfoDownloader) "background" else "foreground"))
        // Skips the download when the same downloader is already pending for exactly equal
        // coordinates.
        if (locationInfoDownloader === infoDownloader && infoDownloader.isPending && isSameCoordinates(infoDownloader.location, location)) {
            AppConfig.log("New location-info download skipped, because info download is in progress for the same coordinates,"
                    + "myLocation lat=" + location?.latitude + ", lon=" + location?.longitude)
            return
        }
        // The active downloader and the newly chosen one are each cancelled if pending, since they
        // can differ after a switch.
        if (locationInfoDownloader.isPending) {
            if (debug) AppConfig.log("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()")
            locationInfoDownloader.cancel()
        }
        if (infoDownloader.isPending) {
            if (debug) AppConfig.log("GoogleGeoLocationMonitor, before infoDownloader.cancel()")
            infoDownloader.cancel()
        }
        // locationChange is true from the session-change listener and false from
        // onLocationReceived.
        locationInfoDownloader = infoDownloader
        infoDownloader.download(location, locationChange)
    }

    companion object {
        @JvmField
        var debug = false
        @JvmField
        var useDebugLocation = false
        @JvmField
        var debugLatitude = 0.0
        @JvmField
        var debugLongitude = 0.0
        /**
         * Compares coordinates by exact equality, and two null locations count as the same.
         */
        private fun isSameCoordinates(location: Location?, anotherLocation: Location?): Boolean {
            return if (location != null && anotherLocation != null) {
                location.latitude == anotherLocation.latitude && location.longitude == anotherLocation.longitude
            } else location == null && anotherLocation == null
        }
    }

    /**
     * This init block runs after all the property initializers above it, so visitedLocationIds
     * already exists. It restores the stored location id and its cached info, if there is one.
     */
    init {
        val locationId = myLocationManager.geoLocationInfo.locationId
        if (locationId != null) {
            locationInfo = LocationInfoCollection.geti().get(locationId)
            visitedLocationIds.add(locationId)
        }
        foregroundLocationInfoDownloader = ForegroundLocationInfoDownloader(myContext)
        // The background downloader exists only when the foreground one is not forced; without it
        // createLocationInfoDownloader picks the foreground one.
        if (!MonitorConfig.useForegroundDownloader) {
            backgroundLocationInfoDownloader = SingleLocationInfoDownloader()
        }
        // Sets the initial downloader. The background one is chosen only if it was created just
        // above and the conditions in createLocationInfoDownloader hold.
        locationInfoDownloader = createLocationInfoDownloader()
    }
}
