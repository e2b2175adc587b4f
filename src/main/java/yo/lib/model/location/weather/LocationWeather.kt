/*
 * Combines the current and forecast weather of one location into a single change stream and a
 * single loading task. Change events from either part set a flag on a pending delta, which apply()
 * then sends through onChange. Load tasks launched by either part go into one composite task,
 * which is announced through onNewTask when it starts and dropped when it finishes. Delta methods
 * check the location's thread controller, while the task and loading methods check the system
 * dispatcher thread.
 */
package yo.lib.model.location.weather

import app.core.RsSystemContext
import support.core.Logger
import app.event.Event
import app.event.Listener
import task.CompositeTask
import task.NewTaskEvent
import task.Task2
import app.signal.DataEvent
import app.signal.Signal
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {
    private val onCurrentTaskLaunch: Listener<Event>
    private val onCurrentChange: Listener<Event>
    private val onForecastTaskLaunch: Listener<Event>
    private val onForecastChange: Listener<Event>
    /**
     * Changes not yet dispatched; null means nothing is pending. requestDelta creates it and apply
     * clears it.
     */
    private var myDelta: LocationWeatherDelta? = null
    var weatherTask: CompositeTask? = null
    /**
     * Watcher composite named "WeatherReady"; weatherUpdateStart adds update tasks to it.
     */
    private val myWeatherUpdateWatcher: CompositeTask
    var onChange = Signal<Event>()
    var onNewTask = Signal<Event>()
    @JvmField
    var current = CurrentWeather(location)
    @JvmField
    var forecast = ForecastWeather(location)

    init {
       onCurrentTaskLaunch = Listener {
           event -> handleWeatherLoadTaskLaunch((event as NewTaskEvent).task)
       }
        // Each change sets its flag on the pending delta and dispatches at once, so one current
        // change produces one event with current = true.
        onCurrentChange = Listener<Event> {
            event ->
            myDelta = requestDelta()
            myDelta!!.current = true
            apply()
        }
        onForecastTaskLaunch = Listener<Event> {
            event->
            handleWeatherLoadTaskLaunch((event as NewTaskEvent).task)
        }
        onForecastChange = Listener<Event> {
            event->
             myDelta = requestDelta()
             myDelta!!.forecast = true
            apply()
        }
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)
        myWeatherUpdateWatcher = CompositeTask()
        myWeatherUpdateWatcher.name = "WeatherReady"
        myWeatherUpdateWatcher.setWatcher(true)
     }

    /**
     * The delta is cleared before dispatch, so a listener that calls requestDelta during the event
     * starts a new delta instead of changing the one being sent.
     */
    fun apply() {
        location.threadController.checkThread()
        if (myDelta == null) return
        var e: DataEvent = DataEvent(Event.Companion.change, myDelta)
        myDelta = null
        onChange.dispatch(e)
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()
        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()
        // Cancellation is posted to the dispatcher because weatherTask is only built and started
        // on the dispatcher thread.
        RsSystemContext.getInstance().dispatcher.post {
            val task = weatherTask
            if (task != null && task.isRunning) {
                task.cancel()
            }
        }
    }

    fun getDelta(): LocationWeatherDelta? {
        location.threadController.checkThread()
        return myDelta
    }

    /**
     * Collects load tasks into one lazily created composite. A load task offered to a composite
     * that has already finished is dropped. A task offered while the composite is running just
     * joins it. Otherwise listeners are attached and the composite starts.
     */
    fun handleWeatherLoadTaskLaunch(loadTask: Task2) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        Logger.logInfo("LocationWeather.handleWeatherLoadTaskLaunch(), task=$loadTask")
        var weatherTask = this.weatherTask
        if (weatherTask == null) {
            weatherTask = CompositeTask()
            weatherTask.label = "Location Weather load"
            weatherTask.name = weatherTask.label
            this.weatherTask = weatherTask
        }
        if (weatherTask.isFinished) {
            return
        }
        weatherTask.add(loadTask, true, null)
        if (weatherTask.isRunning) {
            return
        }
        val task = weatherTask
        val onStart = Listener<Event> {
            event->
            val e: NewTaskEvent = NewTaskEvent(task)
            onNewTask.dispatch(e)
        }
        // On finish it detaches the start listener, in case that never fired, and then itself. It
        // also clears weatherTask, so the next launch builds a new composite.
        var o = object : Listener<Event> {
            override fun onEvent(event: Event?) {
                task.onStartSignal.remove(onStart)
                task.onFinishSignal.remove(this)
                this@LocationWeather.weatherTask = null
            }
        }
        weatherTask.onStartSignal.addOnce(onStart)
        weatherTask.onFinishSignal.addOnce(o)
        weatherTask.start()
    }

    fun loadWeather(force: Boolean) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        current.loadWeather(force)
        forecast.loadWeather(force)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        // A change that only touches the landscape, without all set, leaves weather untouched.
        if (!delta.all && delta.landscape) return
        current.locationChange()
        forecast.locationChange()
    }

    fun locationSelected() {
        RsSystemContext.getInstance().dispatcher.checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    /**
     * Reuses any pending delta, so flags from several changes collect in one object until apply
     * sends it.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        var delta = myDelta
        if (delta == null) {
            delta = LocationWeatherDelta()
        }
        this.myDelta = delta
        return delta!!
    }

    fun weatherUpdateStart(task: Task2) {
        RsSystemContext.getInstance().dispatcher.checkThread()
        myWeatherUpdateWatcher.add(task)
    }
}
