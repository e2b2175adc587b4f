/*
 * Declares, without any state or logic, what a geo location monitor exposes: a change signal, the
 * visited ids, and request and release calls for monitoring and for high accuracy.
 */
package yo.lib.model.location.geo

import app.event.Event
import app.signal.Signal

/**
 * Follows the device's geo location for the LocationManager.
 */
interface IGeoLocationMonitor {
    /**
     * Dispatched when the location of the last geo fix is known.
     */
    val onLastGeoLocationChange: Signal<Event?>

    /**
     * Ids of the locations visited, the most recent one last.
     */
    val visitedLocationIds: ArrayList<String>

    fun requestMonitoring()

    fun releaseMonitoring()

    fun requestHighAccuracy()

    fun releaseHighAccuracy()

    fun dispose()
}
