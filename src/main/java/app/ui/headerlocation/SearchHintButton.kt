/*
 * Provides a focusable button laid out as a row: the geolocation arrow, a text field with the
 * location name or a search prompt, and a search icon for every role except 2. Listeners are
 * attached when the button joins a stage and detached when it leaves. Location text is computed in
 * a task posted to the system dispatcher and applied through the thread controller, and
 * interactivity decides whether the prompt and the search icon appear. A tap released over the
 * button or a key action dispatches actionSignal, and first ends a highlight that highlight()
 * started. animateY and setAnchorY move the button vertically with a shared tween.
 */
package app.ui.headerlocation

import android.view.KeyEvent
import app.core2.App
import app.res.ui.UiAssets
import support.core.CrashReporter
import app.core.AppConfig
import app.core.RsSystemContext
import app.core.tween.Tween
import support.core.Task2
import app.event.Event
import app.event.Listener
import rs.lib.gl.ui.AlphaSkin
import rs.lib.gl.ui.RsButton
import rs.lib.gl.ui.LayoutItem
import rs.lib.gl.ui.layout.HorizontalLayout
import app.i18n.LocaleManager
import app.sprite.KeyEventWrapper as RsKeyEvent
import app.sprite.MotionEventWrapper as RsMotionEvent
import app.sprite.Sprite
import app.core.sprite.text.TextField
import app.signal.Signal
import rs.lib.util.Utils
import yo.host.Host
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.repository.Options

class SearchHintButton(myApp: App) : RsButton(buildContent()) {

    companion object {

        /**
         * This runs in the companion because the super constructor needs the content item before
         * the instance exists.
         */
        private fun buildContent(): LayoutItem {
            val vLayout = HorizontalLayout()
            vLayout.setVerticalAlign(2)
            return LayoutItem(vLayout)
        }

    }

    // The same signal as onClick: a tap and a key action both dispatch it.
    @JvmField
    val actionSignal: Signal<Event> = onClick
    /**
     * The tween is created by the first animateY call and reused after that.
     */
    private var positionAnimation: Tween? = null
    // NaN so that the first animateY() call always applies
    private var yPosition = Float.NaN
    private val arrow: Sprite
    private val txt: TextField
    // The HUD's style keys, as the header's location button reads them, until a setter changes them
    private var colorKey: String? = "color"
    private var alphaKey: String? = "alpha"
    private var highlighted = false
    private var searchIcon: Sprite? = null

    init {
        setInteractive(true)
        setFocusable(true)
        val atlas = UiAssets.getInstance().atlas
        val uiManager = myApp.stageHolder.stage!!.camera
        val dpiFactor = uiManager.scale
        val layout = (content as LayoutItem).layout as HorizontalLayout
        layout.setGap(8 * dpiFactor)
        layout.setPaddingLeft(16 * dpiFactor)
        layout.setPaddingRight(16 * dpiFactor)
        arrow = Sprite(atlas.getTexture("geo-location-arrow"))
        content.addChild(arrow)
        txt = TextField()
        txt.setFontStyle(uiManager.fontStyles!!.mediumFontStyle)
        txt.setText("?")
        // The text is capped at 325 scaled units, which is 650 px at scale 2.
        txt.setMaxWidth(325 * dpiFactor)
        invalidateAll()
        content.addChild(txt)

        if (myApp.role != 2) {
            searchIcon = Sprite(atlas.getTexture("search"))
            searchIcon?.let { content.addChild(it) }
        }
    }

    /**
     * Ending the highlight comes before the dispatch, so listeners see the button already
     * un-highlighted.
     */
    private fun action() {
        if (highlighted) {
            unhighlight()
        }
        actionSignal.dispatch(null)
    }

    /**
     * The location update runs later from the dispatcher and is skipped if the button has been
     * disposed by then.
     */
    private fun update() {
        RsSystemContext.getInstance().dispatcher.post {
            if (isDisposed) return@post
            updateLocation()
        }
    }

    private fun updateColor() {
        // Needs a stage; the keys start as the HUD's and a setter may change them.
        val stage = stage!!
        val uiManager = stage.camera
        val cl: Int
        val alpha: Float
        // A focused button is drawn white at full opacity whatever the keys say. When it is not
        // focused, both keys must be non-null here.
        if (myIsFocused) {
            cl = 0xffffff
            alpha = 1f
        } else {
            cl = uiManager.getColor(colorKey!!)
            alpha = uiManager.getAlpha(alphaKey!!)
        }
        txt.color = cl
        txt.alpha = alpha
        arrow.color = cl
        arrow.alpha = alpha
        if (searchIcon != null) {
            searchIcon!!.color = cl
            searchIcon!!.alpha = alpha
        }
    }

    private fun onTouchMove() {
        setPressed(isHit())
    }

    /**
     * The first label update is scheduled only once the button has a stage and its children are in
     * place.
     */
    override fun doAfterChildrenAdded() {
        if (stage == null) throw IllegalStateException("stage is null")
        update()
    }

    /**
     * A key action acts like a tap and consumes the event.
     */
    override fun doKeyAction(e: RsKeyEvent) {
        action()
        e.consumed = true
    }

    /**
     * Only the first DPAD_LEFT press, with no repeats, is passed to the focus manager and
     * consumed. Held repeats and all other keys are left unconsumed here.
     */
    override fun doKeyEvent(e: RsKeyEvent) {
        val event = e.keyEvent
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (event.repeatCount == 0) {
                    val stage = stage!!
                    val fm = stage.camera.focusManager!!
                    fm.handleKeyEvent(e)
                    e.consumed = true
                }
            }

        }
    }

    /**
     * The location listener is added from a posted task, and doStageRemoved removes it through the
     * same dispatcher.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = stage!!
        stage.camera.onChange.add(stageListener)
        onMotion.add(motionListener)
        RsSystemContext.getInstance().dispatcher.post {
            Host.getInstance().model.locationManager.onChange.add(locationListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val stage = stage!!
        stage.camera.onChange.remove(stageListener)
        onMotion.remove(motionListener)
        RsSystemContext.getInstance().dispatcher.post {
            Host.getInstance().model.locationManager.onChange.remove(locationListener)
        }
    }

    fun getTxt() = txt

    override fun isFocused() = super.isFocused()

    override fun isInteractive() = super.isInteractive()

    /**
     * Focus changes the colors, so this needs a stage.
     */
    override fun setFocused(value: Boolean) {
        super.setFocused(value)
        updateColor()
    }

    /**
     * The prompt text and the icon's visibility depend on interactivity, so labels are recomputed,
     * but only while the button is on a stage.
     */
    override fun setInteractive(value: Boolean) {
        super.setInteractive(value)
        if (stage == null) return
        update()
    }

    /**
     * Lookup goes from the city id to the home id and finally to "?", with a crash report for each
     * miss, so two misses give two reports. The search prompt replaces the name only when there is
     * no fixed home id and the button is interactive. The arrow needs geolocation enabled and
     * "#home" selected.
     */
    private fun updateLocation() {
        val model = Host.getInstance().model
        val manager = model.locationManager
        val locationId = manager.selectedId
        val homeId = manager.resolveId(locationId)
        val cityId = manager.resolveCityId(locationId)
        var info = LocationInfoCollection.geti().get(cityId)
        if (info == null) {
            CrashReporter.report(RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()))
            info = LocationInfoCollection.geti().get(homeId)
        }
        val title = if (info != null) info.getName() else {
            CrashReporter.report(RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()))
            "?"
        }
        val forceFix = manager.getFixedHomeId()
        val arrowVisible = manager.isGeoLocationEnabled() && "#home" == locationId
        threadController.postTask(object : Task2 {
            override fun run() {
                if (isDisposed) return
                var ttl = title
                if (forceFix == null && isInteractive()) ttl = LocaleManager.translate("Tap to search for a location")
                getTxt().setText(ttl)
                arrow.isVisible = arrowVisible
                if (searchIcon != null) searchIcon?.isVisible = isInteractive()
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
    /**
     * The pressed look is always cleared, and the action runs only if the touch ends over the
     * button.
     */
    private fun pressRelease() {
        setPressed(false)
        if (!isHit()) return
        action()
    }


    /**
     * A repeated target does nothing. The first call jumps straight to newY and creates a 250 ms
     * tween on "y". Later calls retarget that tween, cancel it if it is running and start it
     * again. For example, animateY(100) then animateY(200) places the button at 100 and then
     * animates it toward 200.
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
        animator.setValues(floatArrayOf(newY))
        if (animator.isRunning()) {
            animator.cancel()
        }
        animator.start()
    }
    /**
     * Places the button at newY at once: a running animation stops, and the next animateY() starts
     * from there.
     */
    fun setAnchorY(newY: Float) {
        positionAnimation?.cancel()
        yPosition = newY
        y = newY
    }
    /**
     * Changing the key does not recolor the button. The new key applies at the next updateColor,
     * which follows a focus change, a camera change or a location update.
     */
    fun setColorKey(value: String?) {
        if (Utils.equalsNullSafe(colorKey, value)) return
        colorKey = value
    }
    private fun unhighlight() {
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
    /**
     * This does not check for an existing highlight. The skin must be an AlphaSkin or the cast
     * throws.
     */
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
                if (!isInteractive()) return
                if (e.isBegan()) {
                    pressDown()
                    return
                }
                if (e.isMoved()) {
                    onTouchMove()
                    return
                }
                if (e.isEnded()) {
                    pressRelease()
                    return
                }
            }
        }
    }
    /**
     * This calls updateLocation directly on the thread that raised the event. Only the posted view
     * task checks isDisposed.
     */
    private val locationListener: Listener<Event> by lazy {
        object : Listener<Event> {
            override fun onEvent(event: Event?) {
                updateLocation()
            }
        }
    }
}
