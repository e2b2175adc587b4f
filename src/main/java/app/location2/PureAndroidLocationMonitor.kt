/*
 * Tracks the device location through LocationManager and feeds accepted readings to the
 * LocationProvider base class. Starting updates checks the fine-location permission on API 23 and
 * later. It then derives a minimum interval and distance from the high-accuracy and continuous
 * flags, and registers one listener with the passive, network and, in high-accuracy mode, GPS
 * providers. Each incoming reading is compared by isBetterLocation against the current location
 * before handleLocation gets it. updatesRunning guards the start/stop pair: starting twice or
 * stopping while idle throws. A separate one-shot task publishes the best last-known location
 * among the same providers.
 */
package app.location2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import app.core.AppException
import app.i18n.LocaleManager
import app.core.platform.location.LocationProvider
import app.core.platform.location.LocationTask
import s.a.i0.time.DateUtils
import support.core.CrashReporter
import support.core.Logger

/**
 * The location monitor implemented with plain Android APIs
 */
class PureAndroidLocationMonitor(myContext: Context) : LocationProvider() {
    val context: Context = myContext
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * One listener instance serves every provider, so the single removeUpdates call in
     * stopLocationUpdates2 unregisters all of them at once.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (location == null)
                return

            Logger.logInfo("onLocationChanged() (" + location.latitude + ", " + location.longitude + ", acc=" + location.accuracy + ", provider=" + location.provider + ", time=" + DateUtils.formatTime(location.time) + ")")

            // Compares against the location the base class currently holds; rejected readings are
            // logged and dropped, so the published location is not replaced by a worse fix.
            if (!isBetterLocation(location, this@PureAndroidLocationMonitor.location)) {
                Logger.logInfo("NOT better location")
                return
            }

            handleLocation(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Logger.logInfo("PureAndroidLocationMonitor.onStatusChanged(), provider=" + provider + ", status=" + status)
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }
    /**
     * Set before the provider requests are made, so it stays true even when a request throws and
     * is caught below.
     */
    private var updatesRunning = false

    override fun doDispose() {
    }

    override fun doReconfigure() {
        // Only a running monitor is restarted; reconfiguring while stopped does nothing, and the
        // new settings apply on the next start.
        restartLocationUpdates()
    }

    override fun doStartUpdates() {
        startLocationUpdates2()
    }

    /**
     * Stopping first is required because startLocationUpdates2 throws when updatesRunning is
     * already true.
     */
    private fun restartLocationUpdates() {
        if (updatesRunning) {
            stopLocationUpdates2()
            startLocationUpdates2()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates2() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Without the permission the error goes to handleError and updatesRunning stays false,
            // so a later doStopUpdates does nothing.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                val e = AppException("error", LocaleManager.translate("Permission required"))
                Logger.logInfo("startLocationUpdates(), error=$e")
                handleError(e)
                return
            }
        }

        if (updatesRunning) throw IllegalStateException("location updates already running")

        updatesRunning = true

        // Defaults are 300 s and 1000 m. Example: high accuracy without continuous updates gives 5
        // s and 1000 m; continuous updates give 0 s and 0 m whatever the accuracy, so every fix is
        // delivered.
        var minTimeSec = 5L * 60L // sec * min
        var minDistMeters = 1000f // meters

        val criteria = Criteria()
        if (isHighAccuracy()) {
            criteria.accuracy = Criteria.ACCURACY_FINE
            minTimeSec = 5L
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
        }
        if (continuousUpdates) {
            minTimeSec = 0
            minDistMeters = 0f
        }

        Logger.logInfo("startLocationUpdates(), minTimeSec=" + minTimeSec + ", minDistanceMeters=" + minDistMeters + ", criteria.accuracy=" + criteria.accuracy)

        // requestLocationUpdates takes milliseconds, e.g. 300 s becomes 300000 ms.
        val minTimeMsec = minTimeSec * 1000L // millis

        try {
            // A provider is registered only when enabled, and GPS only in high-accuracy mode; the
            // Criteria object is not passed to these calls and serves only the log and crash
            // report.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMsec, minDistMeters, locationListener)
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMsec, minDistMeters, locationListener)
            if (isHighAccuracy() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMsec, minDistMeters, locationListener)
        } catch (e: IllegalStateException) {
            // After a caught failure updatesRunning remains true, so providers registered before
            // the failure stay active until the next stop.
            CrashReporter.report("criteria.accuracy", criteria.accuracy)
            CrashReporter.report(e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopLocationUpdates2() {
        Logger.logInfo("stopLocationUpdates()")

        // doStopUpdates checks updatesRunning before calling this, so only a direct call while
        // idle reaches the throw.
        if (!updatesRunning) throw IllegalStateException("location updates are not running")

        updatesRunning = false

        locationManager.removeUpdates(locationListener)
    }

    override fun doStopUpdates() {
        if (updatesRunning) stopLocationUpdates2()
    }

    override fun createLastLocationTask(): LocationTask {
        return object : LocationTask() {
            @SuppressLint("MissingPermission")
            override fun doStart() {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        errorFinish(AppException("error", LocaleManager.translate("Permission required")))
                        return
                    }
                }

                // Providers are queried in the order passive, network, then GPS when high accuracy
                // is on.
                val providers = ArrayList<String>()
                providers.clear()
                providers.add(LocationManager.PASSIVE_PROVIDER)
                providers.add(LocationManager.NETWORK_PROVIDER) // WiFi, etc.
                if (isHighAccuracy()) providers.add(LocationManager.GPS_PROVIDER)

                // The best last-known location of all providers is published once; it is null
                // when no provider has one.
                var bestLocation: Location? = null
                for (provider in providers) {
                    val location = locationManager.getLastKnownLocation(provider)

                    val isBetter = (location != null) && isBetterLocation(location, bestLocation)

                    if (isBetter) bestLocation = location!!
                }
                // The result may be null; done() then ends the task either way.
                setLocation(bestLocation)
                done()
                return
            }
        }
    }

    /** Determines whether one Location reading is better than the current Location fix */
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        // With no current fix, any reading wins. createLastLocationTask relies on this to accept the
        // first non-null last-known location.
        if (currentBestLocation == null) {
            Logger.logInfo("currentBestLocation is null")
            return true
        }

        // A positive delta means the new reading is newer. Beyond ten minutes the age alone
        // decides: 11 minutes newer returns true, 11 minutes older returns false.
        val timeDelta = location.time - currentBestLocation.time
        val significantlyNewer = timeDelta > TEN_MINUTES
        val significantlyOlder = timeDelta < -TEN_MINUTES
        val isNewer = timeDelta > 0

        if (significantlyNewer) {
            Logger.logInfo("significantlyNewer")
            return true
        } else if (significantlyOlder) {
            Logger.logInfo("significantlyOlder")
            return false
        }

        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        // Accuracy only counts when the new reading's radius is at least 500 m. Current 50 m, new
        // 100 m one minute newer: imprecise is false, so the second branch accepts it. New 600 m
        // vs 500 m, newer, same provider: delta 100 passes the third branch, but from another
        // provider it is rejected. New 800 m vs 500 m: delta 300 is rejected even if newer. A
        // reading that is not newer and under 500 m is always rejected.
        val imprecise = location.accuracy >= ACCURACY_MIN_METERS
        val isLessAccurate = imprecise && accuracyDelta > 0
        val isMoreAccurate = imprecise && accuracyDelta < 0
        val isSignificantlyLessAccurate = imprecise && accuracyDelta > 200

        val isFromSameProvider = location.provider == currentBestLocation.provider

        if (isMoreAccurate) {
            Logger.logInfo("moreAccurate")
        } else if (isNewer && !isLessAccurate) {
            Logger.logInfo("newer and NOT lessAccurate")
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Logger.logInfo("newer and NOT significantlyLessAccurate and sameProvider")
        } else {
            Logger.logInfo("else")
            return false
        }

        return true
    }

    companion object {
        private const val ACCURACY_MIN_METERS = 500
        /**
         * Milliseconds, matching Location.time: 600000 ms.
         */
        private const val TEN_MINUTES = 1000 * 60 * 10
    }
}
