package app.ui.headerlocation

import android.view.KeyEvent
import app.core2.App
import app.res.skin.SkinManager
import com.crashlytics.android.Crashlytics
import app.core.AppConfig
import app.core.RsSystemContext
import rs.lib.animation.Tween
import support.core.Task2
import app.event.Event
import app.event.Listener
import rs.lib.gl.ui.AlphaSkin
import rs.lib.gl.ui.RsButton
import rs.lib.gl.ui.RsFlowContainer
import rs.lib.gl.ui.layout.HorizontalLayout
import app.i18n.LocaleManager
import rs.lib.pixi.RsKeyEvent
import rs.lib.pixi.RsMotionEvent
import app.sprite.Sprite
import rs.lib.pixi.text.TextField
import app.signal.Signal
import rs.lib.util.Utils
import yo.host.Host
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.repository.Options

/**
 * Button that shows the selected location's name, or a search prompt, and dispatches actionSignal
 * when tapped or activated by key.
 */
class SearchHintButton(myApp: App) : RsButton(buildContent()) {

    companion object {

        private fun buildContent(): RsFlowContainer {
            val vLayout = HorizontalLayout()
            vLayout.setVerticalAlign(2)
            return RsFlowContainer(vLayout)
        }

    }

    @JvmField
    var actionSignal = Signal<Any>()
    private var positionAnimation: Tween? = null
    // NaN so that the first animateY() call always applies
    private var yPosition = Float.NaN
    private val arrow: Sprite
    private val txt: TextField
    private var colorKey: String? = null
    private var alphaKey: String? = null
    private var highlighted = false
    private var searchIcon: Sprite? = null

    init {
        setInteractive(true)
        isFocusable = true
        val atlas = SkinManager.geti().atlas
        val view = myApp.view
        val uiManager = view.rootView.uiManager
        val dpiFactor = uiManager.dpiScale
        val layout = (content as RsFlowContainer).layout as HorizontalLayout
        layout.setGap(8 * dpiFactor)
        layout.setPaddingLeft(16 * dpiFactor)
        layout.setPaddingRight(16 * dpiFactor)
        arrow = Sprite(atlas.getTexture("geo-location-arrow"))
        content.addChild(arrow)
        txt = TextField(uiManager.fontManager!!.defaultStyle)
        txt.setText("?")
        txt.setMaxWidth(325 * dpiFactor)
        invalidateAll()
        content.addChild(txt)

        // Mode 2 gets no search icon, so searchIcon stays null and every later use must check for
        // null.
        if (myApp.mode != 2) {
            searchIcon = Sprite(atlas.getTexture("search"))
            searchIcon?.let { content.addChild(it) }
        }
    }

    private fun action() {
        if (highlighted) {
            unhighlight()
        }
        actionSignal.dispatch()
    }

    private fun update() {
        // Location data is read on the dispatcher thread. The disposed check inside the task drops
        // work queued before the button went away.
        RsSystemContext.geti().dispatcher.execute {
            if (isDisposed) return@execute
            updateLocation()
        }
    }

    private fun updateColor() {
        // Needs a stage and both keys set while unfocused; calling this before setColorKey and
        // setAlphaKey throws on the !! casts.
        val stage = getStage()!!
        val uiManager = stage.uiManager
        val cl: Int
        val alpha: Float
        // A focused button is drawn in opaque white regardless of the skin keys.
        if (myIsFocused) {
            cl = 0xffffff
            alpha = 1f
        } else {
            cl = uiManager.getColor(colorKey!!)
            alpha = uiManager.getAlpha(alphaKey!!)
        }
        txt.setColor(cl)
        txt.setAlpha(alpha)
        arrow.setColor(cl)
        arrow.setAlpha(alpha)
        if (searchIcon != null) {
            searchIcon!!.setColor(cl)
            searchIcon!!.setAlpha(alpha)
        }
    }

    private fun onTouchMove() {
        setPressed(isHit())
    }

    override fun doAfterChildrenAdded() {
        // update() posts UI work that reaches updateColor, which needs a stage, so a missing stage
        // fails here instead.
        if (getStage() == null) throw IllegalStateException("stage is null")
        update()
    }

    override fun doKeyAction(e: RsKeyEvent) {
        action()
        e.handled = true
    }

    override fun doKeyEvent(e: RsKeyEvent) {
        val event = e.keyEvent
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Only the first press moves focus, so holding the key does not skip several
                // items.
                if (event.repeatCount == 0) {
                    val stage = getStage()!!
                    val fm = stage.uiManager.focusManager!!
                    fm.moveFocusLeft()
                    e.handled = true
                }
            }

        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = getStage()!!
        stage.uiManager.onChange.add(stageListener)
        getOnMotion().add(motionListener)
        // The location listener is added and removed on the dispatcher thread, the same thread
        // that reads the model in update().
        RsSystemContext.geti().dispatcher.execute {
            Host.geti().model.locationManager.onChange.add(locationListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val stage = getStage()!!
        stage.uiManager.onChange.remove(stageListener)
        getOnMotion().remove(motionListener)
        RsSystemContext.geti().dispatcher.execute {
            Host.geti().model.locationManager.onChange.remove(locationListener)
        }
    }

    fun getTxt() = txt

    override fun isFocused() = super.isFocused()

    override fun isInteractive() = super.isInteractive()

    override fun setFocused(value: Boolean) {
        super.setFocused(value)
        updateColor()
    }

    override fun setInteractive(value: Boolean) {
        super.setInteractive(value)
        // Before the stage is attached doAfterChildrenAdded will refresh anyway, and updateColor
        // cannot run without a stage.
        if (getStage() == null) return
        update()
    }

    /**
     * Runs on the dispatcher thread; only plain values are captured, and the view is touched only
     * in the posted task.
     */
    private fun updateLocation() {
        val model = Host.geti().model
        val manager = model.locationManager
        val locationId = manager.getSelectedId()
        val homeId = manager.resolveId(locationId)
        val cityId = manager.resolveCityId(locationId)
        var info = LocationInfoCollection.geti().get(cityId)
        // Falls back from the city id to the resolved id and logs each miss; if both miss the
        // title becomes "?".
        if (info == null) {
            Crashlytics.logException(RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()))
            info = LocationInfoCollection.geti().get(homeId)
        }
        val title = if (info != null) info.getName() else {
            Crashlytics.logException(RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()))
            "?"
        }
        val forceFix = manager.getFixedHomeId()
        val arrowVisible = manager.isGeoLocationEnabled() && "#home" == locationId
        threadController.post(object : Task2 {
            override fun run() {
                if (isDisposed) return
                var ttl = title
                // With no fixed home and the button interactive, the prompt replaces the location
                // name.
                if (forceFix == null && isInteractive()) ttl = LocaleManager.translate("Tap to search for a location")
                getTxt().setText(ttl)
                arrow.setVisible(arrowVisible)
                if (searchIcon != null) searchIcon?.setVisible(isInteractive())
                updateColor()
                content.invalidate()
                invalidateAll()
                this@SearchHintButton.apply()
            }
        })
    }
    private fun pressDown() {
        setPressed(true)
    }
    private fun pressRelease() {
        setPressed(false)
        if (!isHit()) return
        action()
    }


    /**
     * The first call jumps straight to newY and only builds the 250 ms tween; later calls animate
     * from the current y.
     */
    fun animateY(newY: Float) {
        if (yPosition == newY) return
        yPosition = newY
        val animator = positionAnimation
        if (animator == null) {
            y = newY
            val anim = Tween.ofFloat(this, "y")
            anim.setDuration(250)
            positionAnimation = anim
            return
        }
        animator.setFloatValues(floatArrayOf(newY))
        // Cancel before restarting, so a new target replaces a running animation instead of
        // queueing behind it.
        if (animator.isRunning()) {
            animator.cancel()
        }
        animator.start()
    }
    fun setColorKey(value: String?) {
        // Neither key setter recolors; the new key takes effect on the next updateColor.
        if (Utils.equalsNullSafe(colorKey, value)) return
        colorKey = value
    }
    private fun unhighlight() {
        // A second call only logs a warning, so stopHighlight never runs twice.
        if (!highlighted) {
            AppConfig.logWarning("Not in highlight state")
            return
        }
        highlighted = false
        (defaultSkin as AlphaSkin).stopHighlight()
        update()
    }
    fun setAlphaKey(value: String?) {
        if (Utils.equalsNullSafe(alphaKey, value)) return
        alphaKey = value
    }
    fun highlight() {
        highlighted = true
        (defaultSkin as AlphaSkin).startHighlight()
        update()
    }
    private val stageListener: Listener<Event> by lazy {
        object : Listener<Event> {
            override fun onEvent(event: Event?) {
                updateColor()
            }
        }
    }

    private val motionListener: Listener<Event> by lazy {
        object : Listener<Event> {
            override fun onEvent(event: Event?) {
                val e = event as RsMotionEvent
                // Non-interactive buttons ignore touches entirely, so they never show a pressed
                // state.
                if (!isInteractive()) return
                if (e.isDown()) {
                    pressDown()
                    return
                }
                if (e.isMove()) {
                    onTouchMove()
                    return
                }
                if (e.isUp()) {
                    pressRelease()
                    return
                }
            }
        }
    }
    private val locationListener: Listener<Event> by lazy {
        object : Listener<Event> {
            override fun onEvent(event: Event?) {
                updateLocation()
            }
        }
    }
}
