/*
 * Keeps one weather load task per location id and runs the tasks through a shared queue that loads
 * at most three at once, dispatching each finished location id on changeSignal. loadWeather
 * registers a task and starts a new queue only when none is running, and the queue's finish
 * callback clears currentBatch so a later call starts a fresh one. Status queries read the task
 * map together with the cache record for a "current" request built from the same location id.
 * removeWeather and dispose clear a task's finish listeners so it no longer reports, and dispose
 * also cancels the tasks.
 */
package yo.host.ui.location.organizer.weatherload

import app.core.AppConfig
import app.signal.Signal
import app.astro.events.MoonPhaseCalculator
import app.event.Event
import app.event.Listener
import task.TaskQueue
import s.a.i0.time.DateUtils
import rs.lib.util.Utils
import yo.host.Host
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.MomentWeather
import yo.widget.WeatherIcons

class WeatherLoadController {
    @JvmField
    val changeSignal = Signal<String>()
    /**
     * Non-null while a queue is running, so later tasks join it instead of starting another queue.
     */
    private var currentBatch: TaskQueue? = null
    /**
     * Keyed by location id; finished tasks stay here until resetFailedResults, removeWeather or
     * dispose drops them, which blocks a second load of the same id.
     */
    private val tasks = HashMap<String, WeatherLoadTask>()
    private val iconPicker: WeatherIconPicker = WeatherIconPicker()
    private val mySunMoonStateComputer: MoonPhaseCalculator by lazy(SunMoonStateComputerFactory)

    fun loadWeather(locationId: String) {
        Utils.drainQueue()
        AppConfig.log("WeatherLoadController", "loadWeather: $locationId")
        // If the assertion does not stop execution, the return below keeps the existing task.
        Utils.assertFalse(tasks.containsKey(locationId), "Already loaded")
        if (tasks.containsKey(locationId)) {
            return
        }
        val weatherRequest = Host.getInstance().model.locationManager.createWeatherRequest(locationId, "current")
        weatherRequest.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(weatherRequest)
        task.onFinishSignal.addOnce(object : Listener<Event> {
            override fun onEvent(e: Event) {
                onWeatherTaskFinished(task)
            }
        })
        tasks[locationId] = task
        var batch = currentBatch
        if (batch == null) {
            batch = TaskQueue(3)
        }
        batch.enqueue(task)
        // Read before currentBatch is assigned, so it is false only for a queue created in this
        // call; only that queue gets the finish listener and is started.
        val batchInProgress = currentBatch != null
        if (!batchInProgress) {
            batch.onFinishSignal.addOnce(object : Listener<Event> {
                override fun onEvent(e: Event) {
                    onAllTasksFinished()
                }
            })
            currentBatch = batch
            batch.start()
        }
    }

    fun removeWeather(locationId: String) {
        AppConfig.log("WeatherLoadController", "removeWeather: $locationId")
        val task = tasks[locationId]
        if (task != null) {
            // Clearing listeners keeps onWeatherTaskFinished from firing, but the task is not
            // cancelled and stays in its queue.
            task.onFinishSignal.clear()
            tasks.remove(locationId)
        }
    }

    fun dispose() {
        AppConfig.log("WeatherLoadController", "dispose")
        changeSignal.removeAll()
        for (entry in tasks) {
            val task = entry.value
            task.onFinishSignal.clear()
            task.cancel()
        }
        tasks.clear()
    }

    /**
     * Drops finished tasks whose result failed or is not up to date, so they can be loaded again.
     */
    fun resetFailedResults() {
        AppConfig.log("WeatherLoadController", "resetFailedOrAndOutdatedResults")
        val iterator = tasks.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val locationId: String = entry.key
            val task: WeatherLoadTask = entry.value
            // Unfinished tasks are kept, so a running load is never dropped and restarted.
            if (!task.isFinished) continue
            if (hasError(locationId)) {
                iterator.remove()
                AppConfig.log("WeatherLoadController", "removing: $locationId")
                continue
            }
            val record = getCacheRecord(locationId)
            // A successful task is also dropped when its cache record is missing or not updated.
            if (record == null || !record.isUpdated()) {
                iterator.remove()
                AppConfig.log("WeatherLoadController", "removing: $locationId")
            }
        }
    }

    fun isLoading(locationId: String): Boolean {
        Utils.drainQueue()
        val task = tasks[locationId]
        // Unknown locations count as not loading.
        return (task?.let { !it.isFinished } ?: (false))
    }

    fun hasError(locationId: String): Boolean {
        Utils.drainQueue()
        val task = tasks[locationId] ?: return false
        // Any other tracked task, even one still running, is an error when its cache record has an
        // error or no loaded weather.
        if (task.isFinished && !task.isSuccess) return true
        val record = getCacheRecord(locationId)
        return record != null && (record.error != null || !record.isWeatherLoaded)
    }

    fun getWeatherItem(locationId: String): WeatherItem? {
        Utils.drainQueue()
        val record = getCacheRecord(locationId)
        if (record == null) {
            return null
        }
        if (!(record != null && record.isWeatherLoaded)) {
            return null
        }
        // Assumes a loaded record for a "current" request is a CurrentWeatherRecord.
        val weather: MomentWeather = (record as CurrentWeatherRecord).weather
        val temp = WeatherUtil.formatTemperature(weather, false)
        val location = LocationInfoCollection.geti().get(locationId)
        Utils.assertNotNull(location, "Ouch!")
        val time = DateUtils.now()
        // The icon shows day or night from the sun's position at the moment of the call.
        val isNight = isNight(time, location)
        val iconId = iconPicker.pickForDayTime(weather, isNight)
        return WeatherItem(
            temp, WeatherIcons.getIconBaseId(null) + iconId,
             record.isUpdated()
        )
    }

    private fun getCacheRecord(locationId: String): WeatherCacheRecord? {
        // Built with the same id and "current" as in loadWeather, so the lookup reaches the same
        // cache record.
        val request = Host.getInstance().model.locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.geti().getCache().getRecord(request, false)
    }

    private fun onAllTasksFinished() {
        AppConfig.log("WeatherLoadController", "onAllTasksFinished")
        // Lets the next loadWeather create and start a new queue.
        currentBatch = null
    }

    private fun onWeatherTaskFinished(task: WeatherLoadTask) {
        Utils.drainQueue()
        val locationId = task.request.getLocationId()
        AppConfig.log("WeatherLoadController", "onWeatherTaskFinished: $locationId, success=${task.isSuccess}")
        // Dispatches only for ids that are still tracked.
        if (tasks.containsKey(locationId)) {
            changeSignal.dispatch(locationId)
        }
    }

    // Night when the sun is below the horizon at the given time.
    private fun isNight(time: Long, info: LocationInfo): Boolean {
        mySunMoonStateComputer.setTime(time)
        // The elevation is stored under the name hourAngle; an elevation of -3 gives night, and 0
        // gives day.
        val hourAngle = mySunMoonStateComputer.sunHorizontalPosition(info.earthPosition).elevation
        return hourAngle < 0
    }

    /**
     * Lazy initializer, so the calculator is created on the first isNight call.
     */
    private object SunMoonStateComputerFactory : () -> MoonPhaseCalculator {
        override fun invoke(): MoonPhaseCalculator {
            return MoonPhaseCalculator()
        }
    }
}
