/*
 * Base class for display-tree UI controls that keeps size, focus and visibility state and defers
 * layout through an invalidate/validate cycle. Size setters go through setSizeInternal, which
 * clamps or takes explicit sizes, updates actualWidth/actualHeight and dispatches onResize.
 * invalidate() marks the control and, once staged, queues it on the camera's DensityImpl, whose
 * later validate() call runs doLayout(). Being added to a stage runs init() if needed and
 * registers focus state with the FocusManager, and removal unregisters it; focus also attaches a
 * key listener, and setTargetAlpha drives a tween that hides the control when it fades to zero.
 */
package rs.lib.gl.ui

import android.view.KeyEvent
import app.core.AppConfig
import app.core.RsSystemContext
import rs.lib.anim.interpolator.InterpolatorFactory
import engine.display.DisplayContainer
import engine.display.DisplayObject
import engine.display.Rectangle
import app.event.Event
import app.event.Listener
import rs.lib.gl.util.DisplayUtil
import app.sprite.KeyEventWrapper as RsKeyEvent
import app.sprite.ThreadStage
import app.signal.Signal
import app.core.tween.Tween as Animator
import app.core.tween.Tween
import app.core.tween.TweenListener
import rs.lib.util.MathUtil

open class UiControl : DisplayContainer() {
    @JvmField
    var supportsRtl = false

    /**
     * True once init() has run.
     */
    var isInitialized = false
        private set

    /**
     * Minimum width of the touch area, centered on the control.
     */
    @JvmField
    var minTouchWidth = 0f

    /**
     * Minimum height of the touch area, centered on the control.
     */
    @JvmField
    var minTouchHeight = 0f

    /**
     * Dispatched with null at the end of init(), after theming and doInit(), so listeners see a
     * fully set up control.
     */
    @JvmField
    var afterInit = Signal<Any?>()

    /**
     * Lower width clamp, used by setSizeInternal only while explicitWidth is NaN.
     */
    private var myMinWidth = 0f

    /**
     * Explicitly set width, if defined.
     */
    @JvmField
    var explicitWidth = Float.NaN

    private var myMinHeight = 0f

    /**
     * NaN means no explicit height, so setSizeInternal clamps the requested height between
     * myMinHeight and myMaxHeight instead.
     */
    @JvmField
    protected var explicitHeight = Float.NaN

    /**
     * Int.MAX_VALUE as a float, so by default the requested width is not clamped from above.
     */
    @JvmField
    protected var myMaxWidth = Int.MAX_VALUE.toFloat();

    private var myMaxHeight = Int.MAX_VALUE.toFloat()
    /**
     * Both event objects are created once and reused for every dispatch of onVisibleChange and
     * onResize.
     */
    private val myVisibleChangeEvent: Event = ControlEvent(this)
    private val myResizeEvent: Event = ControlEvent(this)

    @JvmField
    var focusedColor = 0xffffff;

    /**
     *  computed width
     */
    @JvmField
    var actualWidth = 0f;

    /**
     * computed height
     */
    @JvmField
    protected var actualHeight = 0f;

    private var myIsFocusKeyListened = false;
    private var myIsFocusable = false
    /**
     * Set by invalidateAll() and cleared by validate() only after doLayout() has run, so subclass
     * layout can read it.
     */
    @JvmField
    protected var myIsAllInvalid = false
    @JvmField
    protected var myIsSizeInvalid = false
    @JvmField
    protected var myIsFocused = false
    /**
     * validate() does no work while this is true; invalidate() sets it false.
     */
    private var myIsValid = true

    /**
     * Last value requested through setTargetAlpha, compared with the current alpha to skip a
     * needless animation.
     */
    private var myTargetAlpha = 0f
    private var myAlphaAnimator: Tween? = null
    private var myAlphaAnimationDuration: Long = 500

    /**
     * The signal is dispatched when the actual size of this control changes.
     */
    @JvmField
    var onResize = Signal<Event>()

    /**
     * The signal is dispatched when visibility of this control changes.
     */
    @JvmField
    var onVisibleChange = Signal<Event>()

    /**
     * Construction, like init(), throws unless threadController.isOnThread() is true.
     */
    init {
        if (!threadController.isOnThread()) {
            throw RuntimeException("RsControll was created on the main thread")
        }
    }

    protected open fun doLayout() {}

    fun init() {
        if (!threadController.isOnThread()) {
            throw RuntimeException("RsControll was created on the main thread")
        }

        // A repeated init() is logged and ignored, so theming and doInit() run once per control.
        if (isInitialized) {
            AppConfig.info("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }

        // Needs a current stage on this thread (the !! throws otherwise); the camera theme is
        // applied before doInit() so subclass setup sees themed values.
        val stage = ThreadStage.currentStage()!!
        val theme = stage.camera.theme as UiTheme?
        if (theme != null) {
            theme.applyTo(this)
        } else {
            AppConfig.warn("RsControl.init() theme missing")
        }

        // Set before doInit() so a nested init() call from inside doInit() returns early.
        isInitialized = true
        doInit()
        afterInit.dispatch(null)
    }

    private fun invalidateSize() {
        myIsSizeInvalid = true
        invalidate()
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    protected open fun doInit() {
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateAll()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateAll()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        val width = getWidth()
        val height = getHeight()
        // the touch area is at least minTouchWidth x minTouchHeight, centered on the control
        val left = Math.min(0f, width / 2 - minTouchWidth / 2)
        val top = Math.min(0f, height / 2 - minTouchHeight / 2)
        val touchWidth = Math.max(width, minTouchWidth)
        val touchHeight = Math.max(height, minTouchHeight)
        return super.hitTest(x, y) || x > left && x < left + touchWidth && y > top && y < top + touchHeight
    }

    /**
     * invalidate() called off stage only marked the control, so it is invalidated again here to
     * get queued for validation; focus flags recorded while off stage are applied to the
     * FocusManager and key listener now.
     */
    override fun doStageAdded() {
        if (!isInitialized){
            init()
        }
        invalidate()
        if (myIsFocusable) {
            val m = stage!!.camera.focusManager as FocusManager
            m.setFocusable(this, true)
        }
        updateFocusKeyListener()
    }

    override fun doStageRemoved() {
        // Undoes what doStageAdded and updateFocusKeyListener registered, while stage is still
        // set.
        if (myIsFocusKeyListened) {
            stage!!.updateSignal.remove(onKey)
            myIsFocusKeyListened = false
        }
        if (myIsFocusable) {
            val m = stage!!.camera.focusManager as FocusManager
            m.setFocusable(this, false)
        }
    }

    /**
     * Change event listener if focused status was changed.
     */
    private fun updateFocusKeyListener() {
        if (stage == null) {
            return
        }
        val isFocused = this.myIsFocused
        // The listened flag follows myIsFocused, so the stage listener is added or removed once
        // per change and never registered twice.
        if (this.myIsFocusKeyListened == isFocused) {
            return
        }
        this.myIsFocusKeyListened = isFocused
        if (isFocused) {
            stage!!.updateSignal.add(onKey)
        } else {
            stage!!.updateSignal.remove(onKey)
        }
    }

    /**
     * Returns true if current focused control is this object or its child.
     */
    fun isFocusPartOfMe(): Boolean {
        // Requires a stage; the FocusManager's focused control is checked with
        // DisplayUtil.isAncestorOf against this control.
        val m = stage!!.camera.focusManager as FocusManager
        val p = m.focusedControl
        return DisplayUtil.isAncestorOf(this, p)
    }

    /**
     * Sets is focusable
     */
    fun setFocusable(value: Boolean) {
        if (myIsFocusable == value) {
            return
        }
        myIsFocusable = value
        // Off stage only the flag is stored; doStageAdded registers it with the FocusManager
        // later.
        if (stage != null) {
            val m = stage!!.camera.focusManager as FocusManager
            m.setFocusable(this, value)
        }
    }

    /**
     * Returns is focusable
     */
    fun isFocusable(): Boolean {
        return myIsFocusable
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // onVisibleChange fires only on a real change.
            if (isVisible == value) {
                return
            }
            super.isVisible = value
            onVisibleChange.dispatch(myVisibleChangeEvent)
        }

    /**
     * Sets visual focus status to this object. If focus status changed then invalidates all.
     */
    open fun setFocused(value: Boolean) {
        if (myIsFocused == value) {
            return
        }
        myIsFocused = value
        // The FocusManager is told only while staged; the local flag, invalidateAll() and the key
        // listener update happen in either case.
        if (stage != null) {
            val m = stage!!.camera.focusManager as FocusManager
            if (value) {
                m.setFocusedControl(this)
            } else {
                m.setFocusedControl(null)
            }
        }
        invalidateAll()
        updateFocusKeyListener()
    }

    /**
     * Returns true if this object is currently visual focused.
     */
    open fun isFocused(): Boolean {
        return myIsFocused;
    }

    fun getWidth():Float= actualWidth
    fun getHeight():Float = actualHeight

    /**
     * Sets all required bounds data.
     */
    fun setBounds(newX: Float, newY: Float, newWidth: Float, newHeight: Float) {
        // Returns early when position and size already match by MathUtil.floatEquals; otherwise
        // both sizes become explicit through setSize.
        if (MathUtil.floatEquals(x, newX) && MathUtil.floatEquals(y, newY) && MathUtil.floatEquals(actualWidth, newWidth) && MathUtil.floatEquals(actualHeight, newHeight)) return
        x = newX
        y = newY
        setSize(newWidth, newHeight)
    }

    /**
     * Sets all required bounds data.
     */
    fun setBounds2(r: Rectangle) {
        setBounds(r.x, r.y, r.width, r.height)
    }

    fun setSize(explicitWidth: Float, explicitHeight: Float) {
        this.explicitWidth = explicitWidth
        this.explicitHeight = explicitHeight
        // A NaN argument keeps the current actual size for that axis: setSize(NaN, 40f) leaves the
        // width as it is and fixes the height at 40.
        setSizeInternal(if (explicitWidth.isNaN()) actualWidth else explicitWidth, if (explicitHeight.isNaN()) actualHeight else explicitHeight, true)
    }

    /**
     * Use for automatically size changing
     */
    protected fun setSizeInternal(newWidth: Float, newHeight: Float, invalidate: Boolean): Boolean {
        // An explicit size wins over the clamps; otherwise, for example, min 10, max 100 and a
        // request of 150 give 100.
        val width: Float
        if (!explicitWidth.isNaN()) {
            width = explicitWidth
        } else {
            width = Math.min(myMaxWidth, Math.max(myMinWidth, newWidth))
        }
        val height: Float
        if (!explicitHeight.isNaN()) {
            height = explicitHeight
        } else {
            height = Math.min(myMaxHeight, Math.max(myMinHeight, newHeight))
        }

        var isResized = false

        if (actualWidth != width) {
            actualWidth = width
            isResized = true
        }

        if (actualHeight != height) {
            actualHeight = height
            isResized = true
        }

        // With invalidate false only onResize fires and the control is not marked invalid; the
        // return value tells the caller whether either size changed.
        if (isResized) {
            if (invalidate) {
                invalidate()
            }
            if (invalidate) {
                invalidateSize()
            }
            onResize.dispatch(myResizeEvent)
        }
        return isResized
    }

    fun setMinHeight(value: Float) {
        // Min and max setters only invalidate; the new clamp takes effect on the next
        // setSizeInternal call.
        if (MathUtil.floatEquals(myMinHeight, value)) return

        myMinHeight = value
        invalidate()
    }

    fun setMinWidth(value: Float) {
        if (MathUtil.floatEquals(myMinWidth, value)) return

        myMinWidth = value
        invalidate()
    }

    fun setMaxWidth(value: Float) {
        if (MathUtil.floatEquals(myMaxWidth, value)) return

        myMaxWidth = value
        invalidate()
    }

    fun setMaxHeight(value: Float) {
        if (MathUtil.floatEquals(myMaxHeight, value)) return

        myMaxHeight = value
        invalidate()
    }

    /**
     * Sets the duration of the alpha animation, also for an already created animator.
     */
    fun setAlphaAnimationDuration(value: Long) {
        if (myAlphaAnimationDuration == value) return

        myAlphaAnimationDuration = value
        // The new duration is passed to an animator that already exists.
        if (myAlphaAnimator != null) {
            myAlphaAnimator!!.setDuration(value)
        }
    }

    /**
     * Animates alpha towards the given value, making the control visible first if needed.
     */
    fun setTargetAlpha(value: Float) {
        val animator = myAlphaAnimator
        // Cancelling a running tween makes onAlphaAnimator skip its next completion, so the
        // interrupted fade does not hide the control.
        if (animator != null && animator.isRunning()) {
            animator.cancel()
        }
        if (myTargetAlpha != value) {
            myTargetAlpha = value
        }
        if (MathUtil.floatEquals(myTargetAlpha, myAlpha)) return

        // A hidden control is shown first so that fading in from zero is visible.
        if (!isVisible) {
            isVisible = true
        }


        // The tween on the "alpha" property is created lazily once, then reused with new target
        // values on each call.
        if (myAlphaAnimator == null) {
            val interpolator = InterpolatorFactory.createDefault(RsSystemContext.getInstance().context)
            myAlphaAnimator = Tween.create(this, "alpha", floatArrayOf())
            if (myAlphaAnimator != null) {
                myAlphaAnimator?.addListener(onAlphaAnimator)
                myAlphaAnimator!!.setInterpolator(interpolator)
                myAlphaAnimator!!.setDuration(myAlphaAnimationDuration)
            }
        }

        if (myAlphaAnimator != null) {
            myAlphaAnimator!!.setValues(floatArrayOf(value))
            myAlphaAnimator!!.start()
        }
    }

    override fun doDispose() {
        // The listener is removed and the tween dropped before the parent disposes.
        if (myAlphaAnimator != null) {
            myAlphaAnimator!!.removeListener(onAlphaAnimator)
            myAlphaAnimator = null
        }

        super.doDispose()
    }

    /**
     * Sets the explicit width and resizes the control.
     */
    fun setWidth(value: Float) {
        // setSizeInternal takes explicitWidth when it is not NaN, so the value is used as is,
        // without the min/max clamp.
        if (MathUtil.floatEquals(explicitWidth, value)) {
            return
        }
        explicitWidth = value
        setSizeInternal(value, actualHeight, true)
    }

    /**
     * Sets the explicit height and resizes the control.
     */
    fun setHeight(value: Float) {
        if (MathUtil.floatEquals(explicitHeight, value)) {
            return
        }
        explicitHeight = value
        setSizeInternal(actualWidth, value, true)
    }

    /**
     * Invalidates whole control. Invalidation marks object as invalid.
     */
    open fun invalidate() {
        myIsValid = false;
        // Off stage only the flag changes; doStageAdded calls invalidate() again to queue the
        // control.
        if (stage == null) {
            // we will validate when we are added to the stage
            return
        }
        // On stage the control is queued with the camera, cast to DensityImpl, which later calls
        // validate().
        threadController.assertThread()
        (stage!!.camera as DensityImpl).invalidateControl(this)
    }

    open fun invalidateAll() {
        myIsAllInvalid = true
        invalidate()
    }

    open fun validate() {
        threadController.assertThread()
        // Skips work when already valid, disposed or off stage.
        if (myIsValid) {
            return
        }
        if (isDisposed) {
            return
        }
        if (stage == null) {
            return
        }

        // The valid flag is set before doLayout(), so an invalidate() during layout marks the
        // control invalid and queues it again.
        myIsValid = true
        doValidate()

        myIsAllInvalid = false
        myIsSizeInvalid = false
    }

    protected fun doValidate() {
        doLayout()
    }

    /**
     * Forces validation now instead of waiting for the camera's queue.
     */
    fun apply() {
        validate()
    }

    /**
     * Key listener while focused: action keys go to doKeyAction(), other key events to doKeyEvent().
     */
    private val onKey = object : Listener<Event> {
        override fun onEvent(value: Event?) {
            val e = value as RsKeyEvent
            // Action 0 is KeyEvent.ACTION_DOWN, so only key presses of the confirm keys below
            // count as actions; every other key event, releases included, goes to doKeyEvent().
            val isPressExact = e.keyEvent.action == 0
            val code = e.keyEvent.keyCode
            if (isPressExact && (code == KeyEvent.KEYCODE_DPAD_CENTER
                            || code == KeyEvent.KEYCODE_BUTTON_A
                            || code == KeyEvent.KEYCODE_BUTTON_THUMBR
                            || code == KeyEvent.KEYCODE_ENTER)) {
                doKeyAction(e)
                return
            }
            doKeyEvent(e)
        }
    }

    /**
     * Default empty.
     */
    protected open fun doKeyAction(e: RsKeyEvent) {

    }

    /**
     * Default empty.
     */
    protected open fun doKeyEvent(e: RsKeyEvent) {

    }

    /**
     * Tracks fade outcomes: a fade that completes near zero alpha hides the control, while a
     * completion right after a cancel is skipped.
     */
    private val onAlphaAnimator = object : TweenListener {
        // a cancelled animation must not hide the control when it ends
        private var skipNext = false

        override fun onComplete(animation: Animator) {
            if (this.skipNext) {
                this.skipNext = false
                return
            }

            if (MathUtil.floatEquals(alpha, 0f)) {
                isVisible = false
            }
        }

        override fun onCancel(animation: Animator) {
            this.skipNext = true
        }

    }
}
