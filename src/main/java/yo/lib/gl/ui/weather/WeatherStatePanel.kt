/*
 * Shows a fading status panel for the weather of a moment model. While a weather task runs it
 * reads "Updating weather". After the task ends, an idle timer keeps the update time or the error
 * on screen for a short while, and missing or expired weather stays announced. Weather changes to
 * the model, new weather tasks and timer ticks all lead to update(), which picks one message by
 * priority, sets the reload, change and details buttons, and moves alpha toward 1 or 0. Task
 * listeners are attached on the dispatcher, and the running state they produce reaches the panel's
 * thread through threadController.post before update() reads it. doStageAdded reads the row
 * container that doInit creates, so initialization must come first.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils
import app.core.AppConfig
import app.core.AppException
import app.core.RsSystemContext
import s.a.download.InternetAccess
import app.i18n.LocaleManager
import support.core.DebugFlags
import app.event.Event
import app.event.Listener
import task.CompositeTask
import task.TaskEvent
import task.ThreadSwitchTask
import s.a.i0.time.IdleTimer
import app.signal.DataEvent
import app.signal.Signal
import app.sprite.MotionEventWrapper as MotionEvent
import app.sprite.Sprite
import com.crashlytics.android.Crashlytics
import rs.lib.gl.ui.ActionButton
import rs.lib.gl.ui.IPressable
import rs.lib.gl.ui.LayoutItem
import rs.lib.gl.ui.Panel
import rs.lib.gl.ui.RsThemeImpl
import rs.lib.gl.ui.layout.HorizontalLayout
import rs.lib.gl.ui.layout.VerticalLayout
import rs.lib.util.Utils
import app.res.ui.UiAssets
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherUtil

class WeatherStatePanel(
    private val myMomentModel: MomentModel

) : Panel(LayoutItem(createRootLayout())) {
    /**
     * The task whose finish and progress signals this panel listens to. It is set and cleared by
     * the listeners and dispatcher posts, never by update().
     */
    private var myCurrentWeatherTask: CompositeTask? = null
    private lateinit var myHorizontalContainer: LayoutItem
    /**
     * When false, update() shows no error notification, no reload button and no expired notice.
     */
    @JvmField
    var showWeatherErrorFeedback = true
    private lateinit var myReloadButton: ActionButton
    /**
     * The panel-thread copy of whether a weather task is in progress; update() reads only this
     * flag, never the task itself.
     */
    private var myIsWeatherTaskRunning = false
    private lateinit var myChangeButton: ActionButton
    @JvmField
    var onAction = Signal<Event>()
    @JvmField
    var onErrorAction = Signal<Event>()
    /**
     * Set on finish from hasManualTask; it picks the longer notification delay.
     */
    private var myWasManualUpdate = false

    /**
     * Delays hiding of weather update statuses.
     */
    private var myNotificationTimer = IdleTimer(NOTIFICATION_DELAY, 1)

    /**
     * The panel starts hidden and fully transparent; update() raises the target alpha only when
     * there is something to show.
     */
    init {
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0f
    }

    /**
     * The error found by the latest update() call. onTouchEnd dispatches onErrorAction only while
     * this is non-null.
     */
    var currentError: AppException? = null
        private set

    /**
     * Reload weather button click listener
     */
    private val onReloadAction = Listener<Event> { e ->
        RsSystemContext.getInstance().dispatcher.post { myMomentModel.location.weather.loadWeather(true) }
    }

    /**
     * Only deltas flagged as weather trigger a redraw; other moment changes are ignored.
     */
    private val onMomentModelChange = Listener<Event> { e ->
        val delta = (e as DataEvent).data as MomentModelDelta
        if (delta.weather) {
            update()
        }
    }
    private val onWeatherTaskLaunch = Listener<Event> { e ->
        AppConfig.log("WeatherStatePanel.onWeatherTaskLaunch()")
        RsSystemContext.getInstance().dispatcher.flush()
        // This is only reported: execution goes on and the field is overwritten below.
        if (myCurrentWeatherTask != null) {
            Crashlytics.logException(IllegalStateException("myCurrentWeatherTask is not null"))
        }
        val eventWeather = e as TaskEvent
        val weatherTask = eventWeather.task as CompositeTask
        // A task that has already finished is skipped, so the running flag is never raised for it.
        if (weatherTask.isFinished()) {
            return@Listener
        }
        myCurrentWeatherTask = weatherTask
        weatherTask.onProgressSignal.add(onWeatherTaskProgress)
        weatherTask.onFinishSignal.add(onWeatherTaskFinish)
        // The running flag is changed on the panel's thread, because update() checks its thread
        // before reading it.
        threadController.post {
            myIsWeatherTaskRunning = true
            update()
        }
    }
    /**
     * This is an object expression rather than a lambda, so that `this` below refers to this
     * listener and it can unsubscribe itself.
     */
    private val onWeatherTaskFinish: Listener<Event> = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            AppConfig.log("WeatherStatePanel, onWeatherTaskFinish()")
            // Keeps a local reference so the task can still be scanned for manual loads after the
            // field is cleared.
            val weatherTask = myCurrentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            myCurrentWeatherTask?.onFinishSignal?.remove(this)
            myCurrentWeatherTask?.onProgressSignal?.remove(onWeatherTaskProgress)
            myCurrentWeatherTask = null
            val manualWeatherUpdate = hasManualTask(weatherTask)
            threadController.post {
                myWasManualUpdate = manualWeatherUpdate
                myIsWeatherTaskRunning = false
                // A manual reload keeps the result visible for MANUAL_UPDATE_NOTIFICATION_DELAY
                // (3000) and an automatic one for NOTIFICATION_DELAY (1000). reset() then start()
                // restarts the countdown even if one is running.
                myNotificationTimer.setDelay(if (myWasManualUpdate) MANUAL_UPDATE_NOTIFICATION_DELAY else NOTIFICATION_DELAY)
                myNotificationTimer.reset()
                myNotificationTimer.start()
                update()
            }
        }
    }
    /**
     * Subscribed and unsubscribed with the task, but progress is not shown.
     */
    private val onWeatherTaskProgress = Listener<Event> {
    }

    /**
     * Searches the task tree depth-first. ThreadSwitchTask wrappers are unwrapped to their target,
     * composites are searched recursively, and every other leaf is cast to WeatherLoadTask. The
     * result is true if any leaf request is manual, and the loop does not stop at the first hit.
     * Example: [ThreadSwitch→Load(manual=false), Composite[Load(manual=true)]] gives true. A leaf
     * of any other type throws ClassCastException.
     */
    private fun hasManualTask(weatherTask: CompositeTask): Boolean {
        var result = false
        val childrenList = weatherTask.children
        for (i in 0 until childrenList.size) {
            var task = childrenList[i]
            if (task is ThreadSwitchTask) {
                task = task.target ?: throw NullPointerException("task.target is null")
            }
            if (task is CompositeTask) {
                if (hasManualTask(task)) {
                    result = true
                }
            } else {
                val weatherLoadTask = task as WeatherLoadTask
                if (weatherLoadTask.request.manual) {
                    result = true
                }
            }
        }
        return result
    }

    /**
     * An editable panel takes touches (setInteractive) and shows the small pencil beside the
     * details text.
     */
    private var myIsEditable = false
    private lateinit var myLabelButton: ActionButton
    private lateinit var myDetailsButton: ActionButton
    private lateinit var myPencilIcon: Sprite
    private lateinit var mySmallPencilIcon: Sprite
    /**
     * Each tick redraws, so once the timer stops, update() falls through to the branch that hides
     * the panel.
     */
    private val tickNotification = Listener<Event> { update() }
    /**
     * Every motion event is marked handled, then routed by phase.
     */
    private val handleMotion = Listener<Event> { e ->
        val motionEvent = e as MotionEvent
        motionEvent.handled = true
        if (motionEvent.isBegan()) {
            onTouchBegan(motionEvent)
        } else if (motionEvent.isMoved()) {
            onTouchMove()
        } else if (motionEvent.isEnded()) {
            onTouchEnd(motionEvent)
        }
    }

    private fun onTouchBegan(e: MotionEvent) {
        AppConfig.log("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed)
        // A touch already consumed elsewhere does not press the panel.
        if (e.consumed) {
            return
        }
        setPressed(true)
    }

    private fun onTouchEnd(e: MotionEvent) {
        AppConfig.log("WeatherStatePanel.onTouchEnd()")
        // Acts only if the press began here and the finger is still over the panel at release. The
        // change action takes precedence over the error action.
        if (myIsPressed && isHit) {
            if (!e.consumed) {
                if (myChangeButton.isVisible) {
                    onAction.dispatch(null)
                } else if (currentError != null) {
                    onErrorAction.dispatch(null)
                }
            }
        }
        // The press is always released, even when no action fires.
        setPressed(false)
    }

    private fun onTouchMove() {
        reflectPress()
    }

    private fun reflectPress() {
        // reflect press through skin and inner button press
        val pressed = myIsPressed && isHit
        val skin = mySkin
        if (skin is IPressable) {
            skin.setPressed(pressed)
        }
        // update() also reads myIsPressed in its idle branch when analytics is enabled.
        update()
    }

    /**
     * Lets callers end a press from outside, through setPressed, so the skin and the visuals reset
     * together.
     */
    fun cancelPress() {
        setPressed(false)
    }

    override fun doDispose() {
        // Stops the timer so its tick cannot call update() after disposal.
        myNotificationTimer.stop()
        super.doDispose()
    }

    override fun doInit() {
        val camera = stage?.camera ?: throw NullPointerException("stage is null")
        val theme = camera.theme as RsThemeImpl
        val scale = camera.scale
        // Two pencil images: the full-size one for the change button, and the 0.8-scaled one for
        // the details icon when the panel is editable.
        myPencilIcon = UiAssets.getInstance().atlas.createImage("pencil")
        myPencilIcon.scaleX = 1f
        myPencilIcon.scaleY = 1f
        mySmallPencilIcon = UiAssets.getInstance().atlas.createImage("pencil")
        mySmallPencilIcon.scaleX = 0.8f
        mySmallPencilIcon.scaleY = 0.8f
        val horizontalLayout = HorizontalLayout()
        horizontalLayout.setVerticalAlign(2)
        myHorizontalContainer = LayoutItem(horizontalLayout)
        myHorizontalContainer.setFitToParent(true)
        content.addChild(myHorizontalContainer)
        // The label button is not interactive; update() fills in its text.
        var button = ActionButton()
        button.isTransparent = true
        button.name = "yo-transparent-button"
        button.addAnimatedProperty("alpha")
        button.addColorProperty("color")
        button.init()
        val labelTextField = button.requestLabel()
        labelTextField.setText("")
        button.setInteractive(false)
        myLabelButton = button
        myHorizontalContainer.addChild(button)
        button.validate()
        button = ActionButton()
        button.isTransparent = true
        button.addAnimatedProperty("alpha")
        button.addColorProperty("color")
        myReloadButton = button
        button.name = "yo-transparent-button"
        button.onClick.add(onReloadAction)
        button.setIcon(UiAssets.getInstance().atlas.createImage("reload"))
        button.pivotX = 0 * scale
        button.pivotY = 0 * scale
        // Gives a minimum touch area of 44 × scale, for example 88 px at scale 2.
        button.minTouchWidth = 44 * scale
        button.minTouchHeight = 44 * scale
        myHorizontalContainer.addChild(button)
        // The change button goes straight into content, outside the row. It stays hidden until
        // update() finds a personal station together with an error or expired notice.
        button = ActionButton()
        button.isTransparent = true
        button.name = "yo-transparent-button"
        button.addAnimatedProperty("alpha")
        button.addColorProperty("color")
        button.init()
        button.setVerticalPadding(0f)
        button.setMinHeight(0f)
        button.requestLabel().setText(LocaleManager.translate("Change"))
        button.setIcon(myPencilIcon)
        button.setIconPosition(ActionButton.ICON_LEFT)
        button.setInteractive(false)
        myChangeButton = button
        button.validate()
        content.addChild(button)
        button.isVisible = false
        button = ActionButton()
        button.name = "yo-transparent-button"
        button.isTransparent = true
        button.addAnimatedProperty("alpha")
        button.addColorProperty("color")
        button.init()
        button.setVerticalPadding(0f)
        button.setMinHeight(0f)
        button.requestLabel().setTextColor(theme.textColor)
        val detailsLabel = button.requestLabel()
        // Details text width is limited to 300 × scale, for example 450 px at scale 1.5.
        detailsLabel.setMaxWidth(300 * scale)
        button.setInteractive(false)
        button.setIconPosition(ActionButton.ICON_RIGHT)
        myDetailsButton = button
        button.isVisible = false
        button.validate()
        content.addChild(button)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Wiring must happen on the panel's thread, where update() runs.
        threadController.checkThread()
        val scale = stage?.camera?.scale ?: throw NullPointerException("stage is null")
        val horizontalLayout = myHorizontalContainer.layout as HorizontalLayout

        horizontalLayout.setGap(10 * scale)
        myNotificationTimer.tickSignal.add(tickNotification)
        onMotion.add(handleMotion)
        myMomentModel.onChange.add(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.add(onWeatherTaskLaunch)
        // getting current weather task
        RsSystemContext.getInstance().dispatcher.post {
            // The panel may have been disposed before this post runs.
            if (isDisposed) {
                return@post
            }
            // Adopts whatever task the weather holds now, which may have started before onNewTask
            // was subscribed.
            myCurrentWeatherTask = myMomentModel.location.weather.weatherTask
            val task: CompositeTask? = myCurrentWeatherTask
            if (task != null) {
                task.onFinishSignal.add(onWeatherTaskFinish)
                task.onProgressSignal.add(onWeatherTaskProgress)
            }
            // Computed on the dispatcher side, then handed to the panel's thread.
            val isTaskRunning = task != null && !task.isFinished()
            threadController.post {
                myIsWeatherTaskRunning = isTaskRunning
                update()
            }
        }
        // Draws at once with the current flag; the posted block redraws when the task state is
        // known.
        update()
    }

    override fun doStageRemoved() {
        // Task listeners are removed on the dispatcher, the same side that added them.
        RsSystemContext.getInstance().dispatcher.post {
            val task: CompositeTask? = myCurrentWeatherTask
            if (task != null) {
                task.onFinishSignal.remove(onWeatherTaskFinish)
                task.onProgressSignal.remove(onWeatherTaskProgress)
                myCurrentWeatherTask = null
            }
        }
        myMomentModel.onChange.remove(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.remove(onWeatherTaskLaunch)
        myNotificationTimer.tickSignal.remove(tickNotification)
        onMotion.remove(handleMotion)
        super.doStageRemoved()
    }

    /**
     * Repeating the same value does nothing. The icon is set only after init, because the details
     * button does not exist before doInit.
     */
    fun setEditable(value: Boolean) {
        if (myIsEditable == value) {
            return
        }
        myIsEditable = value
        setInteractive(value)
        if (isInitialized) {
            myDetailsButton.setIcon(if (value) mySmallPencilIcon else null)
        }
    }

    /**
     * Skipping an unchanged value avoids a redundant reflectPress() and redraw.
     */
    override fun setPressed(value: Boolean) {
        if (myIsPressed == value) {
            return
        }
        myIsPressed = value
        reflectPress()
    }

    /**
     * Updates appearance.
     */
    fun update() {
        // Message priority: running task, then error while the timer runs, then no weather, then
        // expired weather, then hidden once the timer is idle, otherwise the update time. Example:
        // no task, no error, fresh weather and a running timer show the formatted update time.
        threadController.checkThread()
        val weather = myMomentModel.weather
        val location = myMomentModel.location
        val info = location.info
        // Station info is used only for the "current" source, falling back to the station in the
        // server info.
        val stationInfo = if (Utils.equalsNullSafe(weather.source, "current")) info?.getStationInfo() ?: info?.getServerInfo()?.getStationInfo() else null
        // A personal station counts only with the network up and no error on the displayed
        // weather.
        val isPws = stationInfo != null && stationInfo.isPws && RsSystemContext.getInstance().isNetworkAvailable && weather.error == null

        // Falls back to the original weather's error, such as when the shown weather is a
        // substitute.
        val error = weather.error ?: weather.originalWeather.error
        // The reload button shows only when no task runs, an error exists, the network is up,
        // feedback is on, and the error id is not "internetAccessLocked".
        val isReloadVisible = !myIsWeatherTaskRunning && error != null && RsSystemContext.getInstance().isNetworkAvailable && showWeatherErrorFeedback && !Utils.equalsNullSafe(error.id, "internetAccessLocked")
        myReloadButton.isVisible = isReloadVisible
        myHorizontalContainer.invalidateAll()
        this.currentError = error
        // If the error's message has no translation, "Update error" is used instead.
        val errorMessage = if (error != null) run {
            LocaleManager.translate(error.messageText) ?: LocaleManager.translate("Update error")
        } else null
        var notify = false
        var isOutOfDateNotification = false
        var isErrorNotification = false
        var message: String
        val moment = myMomentModel.moment
        val isLive = moment.isLive()
        if (myIsWeatherTaskRunning) {
            message = LocaleManager.translate("Updating weather")
            myLabelButton.label.setText("$message...")
            myLabelButton.setIcon(null)
            notify = true
        } else if (error != null && showWeatherErrorFeedback && !Utils.equalsNullSafe(error.id, "internetAccessLocked") && myNotificationTimer.isRunning) {
            // error happened, show notification
            myLabelButton.label.setText(LocaleManager.translate(errorMessage))
            notify = true
            isErrorNotification = true
        } else if (!weather.have) {
            // no weather object means something is wrong with weather update
            message = LocaleManager.translate("No weather")
            // Being offline overrides the generic "No weather" text.
            if (!RsSystemContext.getInstance().isNetworkAvailable) {
                message = LocaleManager.translate("No connection")
            }
            myLabelButton.label.setText(message)
            notify = true
        } else if ((weather.isExpired || weather.isSubstituted && weather.originalWeather.expired) && showWeatherErrorFeedback && !InternetAccess.isAccessLocked()) {
            // Precedence: the station message beats the substitute message, which beats plain
            // expiry. Example: a substituted, expired forecast for a personal station with the
            // network up reads "Station is out of order".
            var message = LocaleManager.translate("Weather expired")
            if (weather.isSubstituted) {
                message = LocaleManager.translate("Forecast displayed")
            }
            if (isPws) {
                message = LocaleManager.translate("Station is out of order")
            }
            myLabelButton.label.setText(message)
            notify = true
            isOutOfDateNotification = true
        } else if (!myNotificationTimer.isRunning) {
            // With nothing left to announce the panel fades out; when analytics is enabled, it
            // stays visible while pressed.
            if (DebugFlags.analyticsEnabled) {
                notify = myIsPressed
            }
        } else {
            // The timer is still running after a normal update, so the update time is shown.
            message = WeatherUtil.formatUpdateTime(weather, isLive)
            myLabelButton.label.setText(message)
            notify = true
        }
        myLabelButton.isVisible = true
        // The change prompt appears only for a personal station with an error or expired notice.
        myChangeButton.isVisible = isPws && (isErrorNotification || isOutOfDateNotification)
        // Nothing to show and already hidden: the details and layout work is skipped.
        if (!notify && !isVisible) {
            return
        }
        var hasDetails = true
        // While updating without an error, details appear only when offline.
        if (myIsWeatherTaskRunning && error == null) {
            hasDetails = !RsSystemContext.getInstance().isNetworkAvailable
        }
        if (myDetailsButton.isVisible != hasDetails) {
            myDetailsButton.isVisible = hasDetails
            // revalidate content and layout
            content.invalidate()
            invalidate()
        }
        if (hasDetails) {
            var details = ""
            // Example: id "ABC", name "Main" and not a personal station give "Airport ABC - Main",
            // with "Airport" translated.
            if (Utils.equalsNullSafe(weather.source, "current") && stationInfo != null && stationInfo.name != null) {
                details = stationInfo.name
                val id = stationInfo.cleanId
                if (id != null) {
                    details = "$id - $details"
                }
                if (!stationInfo.isPws) {
                    details = LocaleManager.translate("Airport") + " " + details
                }
            }
            // An expired notice adds the update time on a second line.
            if (stationInfo != null && isOutOfDateNotification) {
                details += "\n${WeatherUtil.formatUpdateTime(weather, isLive)}"
            }
            // Offline with weather present, the details text is replaced entirely.
            if (!RsSystemContext.getInstance().isNetworkAvailable && weather.have) {
                details = LocaleManager.translate("No connection")
            }
            myDetailsButton.requestLabel().setText(details)
            // Empty details text hides the details button.
            myDetailsButton.isVisible = !TextUtils.isEmpty(details)
            myDetailsButton.invalidate()
            invalidate()
        }
        // A panel that is being shown afresh starts at alpha 0 so that it fades in.
        if (notify && !isVisible) {
            alpha = 0f
        }
        setTargetAlpha(if (notify) 1f else 0f)
        invalidate()
        myLabelButton.invalidate()
        myHorizontalContainer.invalidate()
        validate()
    }

    companion object {
        /**
         * Notification delays passed to the idle timer; a manual reload gets three times the
         * automatic one.
         */
        private const val NOTIFICATION_DELAY = 1000L
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L
        /**
         * The root layout stacks children vertically with a gap of 5.
         */
        private fun createRootLayout(): VerticalLayout {
            val verticalLayout = VerticalLayout()
            verticalLayout.setGap(5f)
            return verticalLayout
        }
    }
}
