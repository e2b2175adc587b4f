/*
 * Provides the base for landscape vehicles: wheels, a numeric state with change signal, light
 * updates and tap handling, while subclasses control position and speed. doAdded subscribes to
 * stage model changes and attaches the tap listener, and doRemoved undoes both. Every setState
 * call dispatches a VehicleStateChangeEvent, and exited also disposes the vehicle when
 * disposeOnExit is set. The horizontal borders extend past the land by soundFadeDistance on each
 * side.
 */
package yo.lib.gl.town.vehicle

import app.signal.DataEvent
import app.signal.Signal
import rs.lib.gl.actor.NamedActor
import rs.lib.gl.util.TapListener
import app.event.Event
import app.event.Listener
import engine.display.DisplayContainer
import engine.display.DisplayObject
import app.sprite.MotionEventWrapper as SpriteEvent
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * Car, for example.
 * Does not do any mechanic processing, this is left up to other
 * classes which fully control its location and speed.
 */
abstract class Vehicle @JvmOverloads constructor(landscapeView: LandscapeView, dob: DisplayObject, private val symbolScale: Float = 1f) : LandscapeActor(landscapeView, dob) {
    private var dxToAngleFactor = 0f
    private var soundFadeDistance = 0f
    @JvmField protected var wheel1: DisplayObject? = null
    private var wheel1RotatedPart: DisplayObject? = null
    @JvmField protected var wheel2: DisplayObject? = null
    private var wheel2RotatedPart: DisplayObject? = null

    /**
     * Dispatches on car state change.
     */
    @JvmField val onStateChange = Signal<NamedActor>()

    /**
     * Preferred speed, NaN until assigned.
     */
    @JvmField var preferredSpeed = Float.NaN
    /**
     * Stays NaN until setWheelRadius gives a radius; it controls whether readWheels resolves
     * rotated parts.
     */
    private var wheelRadius = Float.NaN
    /**
     * State of car: 0 = running, 1 = stopped, 2 = exited
     */
    private var state = 1
    var disposeOnExit = true
    private val tapListener = TapListener()
    /**
     * Treats every event as a DataEvent carrying a YoStageModelDelta and relights only when light
     * or everything changed.
     */
    private val onStageModelChange = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            val delta = (e as DataEvent).data as YoStageModelDelta
            if (delta.all || delta.light) doUpdateLight()
        }
    }
    private val onTapHandler = object : TapListener.Handler {
        override fun handle(e: SpriteEvent?) {
            this@Vehicle.onTap(e)
        }
    }

    protected open fun onTap(e: SpriteEvent?) {
        doTapSound()
    }

    protected fun readWheels(container: DisplayContainer) {
        wheel1 = container.getChildByName("wheel1")
        wheel2 = container.getChildByName("wheel2")
        // Rotated parts are resolved only if setWheelRadius already gave a radius; otherwise they
        // keep their previous values.
        if (!wheelRadius.isNaN()) {
            wheel1RotatedPart = wheel1
            // A wheel container with children rotates its "rotatedPart" child, which may be null
            // when that child is absent; a plain wheel rotates as a whole.
            if (wheel1 is DisplayContainer && (wheel1 as DisplayContainer).children.size != 0) {
                wheel1RotatedPart = (wheel1 as DisplayContainer).getChildByName("rotatedPart")
            }
            wheel2RotatedPart = wheel2
            if (wheel2 is DisplayContainer && (wheel2 as DisplayContainer).children.size != 0) {
                wheel2RotatedPart = (wheel2 as DisplayContainer).getChildByName("rotatedPart")
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        stageModel.onChange.add(onStageModelChange)
        tapListener.attach(this, onTapHandler)
        // A tap on the vehicle's art reaches it.
        if (hitRect == null) autoSizeAndHitArea()

        // Runs the subclass hook after listeners and the hit area are set up, so the first light
        // update already sees anything it adds.
        doAddedBeforeLight()
        updateLight()
    }

    protected open fun doAddedBeforeLight() {

    }

    override fun doRemoved() {
        stageModel.onChange.remove(onStageModelChange)
        tapListener.detach()
        super.doRemoved()
    }

    protected open fun doUpdateLight() {
        // Default lighting tints the whole content by depth; StreetVehicle overrides this with its
        // per-layer matrices.
        val pixelZ = worldZ / landscapeView.pixelsPerMeter
        val vec = content.requestColorTransform()
        stageModel.findColorTransform(vec, pixelZ)
        content.applyColorTransform()
    }

    /**
     * Sets state to exited and disposes the car if disposeOnExit is set
     */
    fun exited() {
        // State 2 is dispatched before disposal, so listeners still see a live vehicle.
        setState(2)
        if (disposeOnExit) dispose()
    }

    protected fun getDxToAngleFactor(): Float {
        return dxToAngleFactor
    }

    val leftBorderX: Float
        get() = -soundFadeDistance

    val rightBorderX: Float
        get() = checkNotNull(landscapeView.land).width + soundFadeDistance

    protected fun getSoundFadeDistance(): Float {
        return soundFadeDistance
    }

    open fun getState(): Int {
        return state
    }

    protected fun getWheel1RotatedPart(): DisplayObject? {
        return wheel1RotatedPart
    }

    protected fun getWheel2RotatedPart(): DisplayObject? {
        return wheel2RotatedPart
    }

    protected fun getWheelRadius(): Float {
        return wheelRadius
    }

    /**
     * Start to depart
     */
    open fun start() {
        // Already running makes this a no-op, so no duplicate state event is sent.
        if (getState() == 0) return
        setState(0)
    }

    /**
     * Stops the car
     */
    protected open fun stop() {
        vx = 0f
        setState(1)
    }

    protected open fun doTapSound() {
    }

    protected fun setDxToAngleFactor(width: Float) {
        dxToAngleFactor = width
    }

    protected fun setSoundFadeDistance(soundFadeRange: Float) {
        soundFadeDistance = soundFadeRange
    }

    open fun setState(state: Int) {
        this.state = state
        // Dispatches even when the state is unchanged.
        onStateChange.dispatch(VehicleStateChangeEvent(this, state))
    }

    protected fun setWheel1RotatedPart(rp: DisplayObject?) {
        wheel1RotatedPart = rp
    }

    protected fun setWheel2RotatedPart(rp: DisplayObject?) {
        wheel2RotatedPart = rp
    }

    /**
     * Wheel radius where rotated part is placed.
     */
    protected fun setWheelRadius(radius: Float) {
        // NaN clears both the radius and the angle factor.
        if (radius.isNaN()) {
            wheelRadius = Float.NaN
            dxToAngleFactor = Float.NaN
            return
        }

        // Example: radius 10, vectorScale 2 and symbolScale 1 give 20 pixels and factor 0.05, so
        // 20 pixels of travel add 1 to the rotation.
        wheelRadius = radius * (landscapeView.vectorScale * symbolScale)
        val width = 1 / wheelRadius
        setDxToAngleFactor(width)
    }

    protected fun updateLight() {
        doUpdateLight()
    }

}
