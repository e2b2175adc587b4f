/*
 * Runs first-launch location detection. start() begins a GPS request when location is available
 * and permission is held, and an IP lookup unless a cached IP result exists. The permission,
 * select and confirmation fragments then call back into this controller as the user answers. A geo
 * result is saved and ends the flow; otherwise the IP city is offered for confirmation, or the
 * flow ends with no city. geoPermissionDenied, geoLocationInfo and ipLocationInfo together decide
 * which path runs. finish() sets done and fires resultSignal. start() runs once, and dispose()
 * cancels both tasks and drops all listeners.
 */
package yo.activity.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.fragment.app.Fragment
import app.core.AppConfig
import app.core.RsSystemContext
import app.core.android.util.DeviceUtil
import app.core.platform.util.PermissionUtil
import app.event.Event
import app.event.Listener
import task.Task2
import app.signal.Signal
import rs.lib.util.Utils
import yo.activity.MainActivity
import app.core2.PermissionCallback
import yo.host.Host
import yo.host.Permissions
import yo.host.location.GoogleGeoLocationMonitor
import yo.host.location.GeoLocationRequestTask
import lib.android.ui.BaseActivity
import lib.android.ui.BaseFragment
import yo.lib.model.location.IpLocationInfo
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationInfoDownloadTask
import yo.lib.model.location.LocationManager

/**
 * Controls first time location detection behavior.
 * There are 2 steps: try to detect GEO location, if not, detect location from IP.
 */
class LocationOnboardingController(private val activity: BaseActivity<Fragment>) {
    /**
     * finish() dispatches this with null, so listeners get no payload and should read state such
     * as isDone.
     */
    @JvmField
    val resultSignal = Signal<Boolean>()
    val isDone: Boolean
        get() = done

    /**
     * This field, locationManager and context are resolved once in init from the RsSystemContext
     * and Host singletons.
     */
    private val handler: Handler
    private val locationManager: LocationManager
    private val context: Context

    private var started = false
    private var done = false
    /**
     * Non-null only while a geo request is pending. It is cleared by cancelGeoTask and at the
     * start of onGeoLocationTaskFinished.
     */
    private var geoTask: GeoLocationRequestTask? = null
    private var geoLocationInfo: LocationInfo? = null
    /**
     * Set whenever the geo path is over, not only on a refusal: when location is unavailable, when
     * permission is denied, and whenever the geo task finishes. IP callbacks act only once it is
     * true.
     */
    private var geoPermissionDenied = false
    private var ipTask: Task2? = null
    var ipLocationInfo: LocationInfo? = null
        private set
    /**
     * Blocks a second permission request while one is pending. The permission callback resets it.
     */
    private var explanationShown = false

    val isStarted: Boolean
        get() = started

    init {
        handler = RsSystemContext.getInstance().handler
        val host = Host.getInstance()
        locationManager = host.model.locationManager
        context = RsSystemContext.getInstance().context
    }

    fun createFirstFragment(): Fragment {
        // Below API 23, permissions are granted at install time, so the permission screen is
        // skipped.
        if (Build.VERSION.SDK_INT < 23) return LocationSelectFragment()
        return LocationPermissionFragment()
    }

    fun handleBackPressed(): Boolean {
        // Returning false lets the activity handle back itself before start() and after finish().
        // Otherwise back is consumed and mapped to that screen's own action.
        if (!started || done) return false
        val f = activity.currentFragment as BaseFragment
        AppConfig.log("LocationOnboardingController", "onBackPressed: ${f.name}")
        if (f is LocationPermissionFragment) {
            // Back on the permission screen does the same as Next and requests the permission.
            onExplanationNext()
        } else if (f is ConfirmationFragment) {
            onConfirmationNoK()
        } else if (f is LocationSelectFragment) {
           // On the select screen, back goes to the IP confirmation if an IP city is known, and
           // otherwise ends onboarding.
           if (ipLocationInfo != null) {
              continueWithIpLocation()
           }
            else {
                finish()
           }
        }
        return true
    }

    fun onConfirmationNoK() {
        AppConfig.log("LocationOnboardingController", "onConfirmationNoK")
        finish()
    }

    fun onConfirmationOk() {
        AppConfig.log("LocationOnboardingController", "onConfirmationOk")
        val info = ipLocationInfo
        if (info != null) {
            // Geo location is turned off before the confirmed IP city is added as the first
            // auto-detected location.
            locationManager.setGeoLocationEnabled(false)
            locationManager.addFirstAutoDetectedLocation(info)
            locationManager.apply()
        }
        finish()
    }

    fun onExplanationNext() {
        AppConfig.log("LocationOnboardingController", "onExplanationNext")
        if (explanationShown) return
        explanationShown = true
        requestPermission()
    }

    /**
     * If GEO location is available start from there.
     */
    fun start() {
        AppConfig.log("LocationOnboardingController", "start")
        // Must be called exactly once; a second call fails this assertion.
        Utils.assertFalse(started, "Already started")
        Utils.drainQueue()
        // With location services off, the geo path counts as over at once. With services on but no
        // permission, nothing starts here, and the permission screen drives the rest.
        if (DeviceUtil.isLocationAvailable(context)) {
            if (hasLocationPermission()) {
                locationManager.setGeoLocationEnabled(true)
                startGeoLocationDetection()
            }
        } else {
            geoPermissionDenied = true
        }
        // A cached IP result is resolved at once, with no task, so ipTask stays null in that case.
        val ipInfo: IpLocationInfo? = locationManager.getIpLocationInfo()
        if (ipInfo == null) {
            startIpLocationDetection()
        } else {
            ipLocationInfo = LocationInfoCollection.geti().get(ipInfo.locationId)
        }
        started = true
    }

    fun dispose() {
        // Listeners are removed before the tasks are cancelled, so cancelling cannot reach
        // anything outside this controller.
        resultSignal.removeAll()
        val task = ipTask
        if (task != null) {
            task.cancel()
            task.onFinishSignal.clear()
        }
        cancelGeoTask()
    }

    private fun startGeoLocationDetection() {
        AppConfig.log("LocationOnboardingController", "startGeoLocationDetection")
        Utils.assertNull(geoTask, "GeoTask allready initialized")
        val monitor = locationManager.getGeoLocationMonitor() as GoogleGeoLocationMonitor
        // High accuracy is released in the finish listener. cancelGeoTask clears that listener, so
        // the release happens only when the task finishes.
        monitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(monitor)
        task.useCache = true
        task.timeoutMillis = 5000
        task.onFinishSignal.addOnce(object : Listener<Event> {
            override fun onEvent(e: Event?) {
                onGeoLocationTaskFinished(task)
                monitor.releaseHighAccuracy()
            }
        })
        geoTask = task
        // The task starts from the handler, so start() returns before any geo work begins.
        handler.post { task.start() }
    }

    private fun startIpLocationDetection() {
        AppConfig.log("LocationOnboardingController", "startIpLocationDetection")
        val task = locationManager.startIpLocationDetectTask()
        task.onFinishSignal.addOnce(object : Listener<Event> {
            override fun onEvent(e: Event?) {
                if (!isStarted) {
                    // The task may finish while start() is still running, handle the result later
                    handler.post { onIpLocationTaskFinished(task) }
                } else {
                    onIpLocationTaskFinished(task)
                }
            }
        })
        ipTask = task
    }

    /**
     * We did not get GEO location, continue with IP location or let user select city.
     */
    private fun continueWithIpLocation() {
        AppConfig.log("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoTask()
        if (ipLocationInfo != null) {
            showConfirmation()
        } else {
            val task = ipTask
            if (task != null) {
                if (task.isFinished) {
                    finish()
                } else {
                    showLocationSelect()
                }
            }
        }
    }

    private fun onGeoLocationPermissionDenied() {
        AppConfig.log("LocationOnboardingController", "onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    /**
     * Called with the first result code from the permission request. On a grant, the select screen
     * is shown while geo detection runs behind it.
     */
    fun onGeoLocationPermissionResult(result: Int) {
        AppConfig.log("LocationOnboardingController", "onGeoLocationPermissionResult: result=$result")
        if (result == PackageManager.PERMISSION_DENIED) {
            onGeoLocationPermissionDenied()
            return
        }
        showLocationSelect()
        locationManager.setGeoLocationEnabled(true)
        locationManager.apply()
        startGeoLocationDetection()
    }

    private fun showOnboardingFragment(fragment: BaseFragment) {
        AppConfig.log("LocationOnboardingController", "showOnboardingFragment: ${fragment.name}")
        activity.setFragment(fragment)
    }

    private fun cancelGeoTask() {
        val task = geoTask
        if (task == null) return
        AppConfig.log("LocationOnboardingController", "cancelGeoLocationTask")
        task.cancel()
        task.onFinishSignal.clear()
        geoTask = null
    }

    private fun finish() {
        // done is set before the dispatch, so listeners already see isDone as true.
        done = true
        resultSignal.dispatch(null)
    }

    private fun finishIfNoLocation() {
        // Ends the flow only after the geo path is over without a geo city. Until then, a failed
        // IP lookup waits for the geo result.
        if (!geoPermissionDenied) return
        if (geoLocationInfo == null) {
            finish()
        }
    }

    private fun continueIfNoLocation() {
        // For example, if IP finishes first while geo is still pending, the city is only stored.
        // When geo later fails, continueWithIpLocation offers it for confirmation.
        if (!geoPermissionDenied) return
        if (geoLocationInfo == null) {
            continueWithIpLocation()
        }
    }

    private fun hasLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < 23) return true
        return PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        geoTask = null
        // The flag is set whatever the outcome, so any IP result that arrives later can act.
        geoPermissionDenied = true
        AppConfig.log("LocationOnboardingController", "onGeoLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        // A successful task without locationInfo throws here. On a geo result the flow ends at
        // once, and any IP result is ignored.
        val locationInfo = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        geoLocationInfo = locationInfo
        AppConfig.log("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=${locationInfo.getId()}")
        locationManager.addFirstAutoDetectedLocation(locationInfo)
        locationManager.apply()
        finish()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        AppConfig.log("LocationOnboardingController", "onIpLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return
        // On failure, the flow ends only if the geo path is already over without a city; otherwise
        // the geo result decides.
        if (!task.isSuccess || task.info == null) {
            finishIfNoLocation()
            return
        }
        val info: LocationInfo = task.info ?: return
        this.ipLocationInfo = info
        AppConfig.logInfo("LocationOnboardingController", "onIpLocationDetected: %s", info.getId())
        continueIfNoLocation()
    }

    private fun requestPermission() {
        val controller = (activity as MainActivity).permissionHelper
        // Uses request code 22. A null or empty results array leaves the flow waiting, with
        // explanationShown already reset.
        controller.requestPermissions(22,
            Permissions.getLocationPermissions(), object : PermissionCallback {
                override fun onResult(results: IntArray?) {
                    explanationShown = false
                    if (results != null && results.size != 0) onGeoLocationPermissionResult(
                        results[0]
                    )
                }
            })
    }

    private fun showConfirmation() {
        // A new fragment instance is created on each call, for this and for showLocationSelect.
        showOnboardingFragment(ConfirmationFragment())
    }

    private fun showLocationSelect() {
        showOnboardingFragment(LocationSelectFragment())
    }

    companion object
}
