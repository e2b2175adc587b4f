/*
 * Places an animated vehicle on a street lane, moves it along the screen and tints its layers for
 * the current light. setStreetLocation attaches it to a lane, picks a depth, direction, speed and
 * start x, then registers it with the StreetLife and the lane's street. Each frame, subclasses
 * call tickSpeed to move vx toward a target speed, then tickMotion to shift screenX, turn the
 * wheels and call exited once the vehicle passes the far border. doUpdateLight recomputes color
 * matrices from the stage model for the vehicle's depth and shows headlights only when it is dark.
 */
package yo.lib.gl.town.vehicle

import app.core.AppConfig
import app.core.Orientation
import app.core.Range
import rs.lib.gl.util.DisplayUtil
import app.color.ColorMatrix
import engine.display.DisplayObject
import engine.display.Point2
import rs.lib.sound.SoundLoop
import rs.lib.util.RandomUtils
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * Builds its display object from the StreetLife sprite tree using symbolName; symbolScale
 * multiplies every vector-unit size given to this class.
 */
open class StreetVehicle(@JvmField val streetLife: StreetLife, symbolName: String, private val symbolScale: Float = 1f) : Vehicle(streetLife.view, streetLife.actorsSpriteTree.buildDobForKey(symbolName), symbolScale) {
    private var engineSoundLoop: SoundLoop? = null
    private var groundLightMask: DisplayObject? = null
    private var headLightMc: DisplayObject? = null
    private var groundLightPoint: Point2? = null
    @JvmField var honkSoundNames: Array<String>? = null
    @JvmField protected var isDark: Boolean = false
    @JvmField var lane: StreetLane? = null
    @JvmField var tapSoundNames: Array<String>? = null
    /**
     * Scratch matrix reused for both tinted color layers.
     */
    @JvmField protected var v = ColorMatrix.newIdentity()
    @JvmField protected var light = ColorMatrix.newIdentity()
    @JvmField protected var airLight = ColorMatrix.newIdentity()
    private val volumeSpaceFactor = 1.0f
    private var tempPoint = Point2()
    /**
     * Speed range represents a minimum and maximum car speed.
     * When car is generated it picks a random speed from this range.
     */
    val speedRange: Range
    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null

    @JvmField var color1 = -0x1
    @JvmField var color2 = -0x1

    /**
     * Layers tinted with color1 and color2, -1 (white) by default.
     */
    private var colorLayer1: DisplayObject? = null

    private var colorLayer2: DisplayObject? = null

    /**
     * Unscaled display width, measured from the content in init or set by setVectorIdentityWidth;
     * boundsWidth derives from it.
     */
    private var identityWidth: Float = Float.NaN

    @JvmField protected var preferredAcceleration: Float = Float.NaN

    init {
        // Each instance gets "-n" at the end of its name, for example "car-0", "car-1".
        name = content.name + "-" + ourInstanceCounter
        // The counter lives in the companion, so numbering is shared by all StreetVehicle
        // instances.
        ourInstanceCounter++
        identityWidth = DisplayUtil.getDisplayWidth(content)
        vx = 0f
        setProjector(this.streetLife.projector)
        setZOrderUpdateEnabled(true)
        setMyInteractive(true)
        val vectorScale = landscapeView.vectorScale
        // Default speeds are in vector units and are scaled to the screen, e.g. vectorScale 2
        // gives a range of 0.16 to 0.30.
        speedRange = Range(DEFAULT_SPEED_RANGE.start2 * vectorScale, DEFAULT_SPEED_RANGE.end2 * vectorScale)
        preferredAcceleration = DEFAULT_ACCELERATION * vectorScale
        // The border margin scales the same way, so leftBorderX and rightBorderX lie 500 vector
        // units beyond the land edges.
        setSoundFadeDistance(500 * vectorScale)
        body = container.getChildByName("body")
        front = container.getChildByName("front")
        back = container.getChildByName("back")
        colorLayer1 = container.getChildByName("colorLayer")
        colorLayer2 = container.getChildByName("colorLayer2")
        readWheels(container)
    }

    /**
     * Does nothing until addHeadlight and setVectorGroundLightPoint have both run; the mask may
     * sit under a different parent, so the point goes through global coordinates.
     */
    private fun layoutGroundLight() {
        val mc = headLightMc ?: return
        val groundLightPoint = groundLightPoint ?: return
        val groundLightMask = groundLightMask ?: return

        val p = tempPoint
        p.x = mc.x + groundLightPoint.x
        p.y = mc.y + groundLightPoint.y
        val globalPoint = localToGlobal(p, p)
        val parent = checkNotNull(groundLightMask.parent)
        val localPoint = parent.globalToLocal(globalPoint, globalPoint)
        groundLightMask.x = localPoint.x
        groundLightMask.y = localPoint.y
    }

    private fun tapSound() {
        honk(tapSoundNames?.let { RandomUtils.pickRandomString(it) })
    }

    /**
     * Position is in vector units and is scaled by vectorScale times symbolScale; when the ground
     * mask symbol is missing, groundLightMask stays null and layoutGroundLight returns early.
     */
    protected fun addHeadlight(x: Float, y: Float) {
        val scale = landscapeView.vectorScale * symbolScale
        val headLight = streetLife.actorsSpriteTree.buildDobForKey("HeadLight")
        headLight.x = (x * scale).toFloat()
        headLight.y = (y * scale).toFloat()
        headLight.name = "head_light"
        headLightMc = headLight
        addChild(headLight)

        // ground headlight
        val groundHeadLight = streetLife.actorsSpriteTree.buildDobForKey("GroundHeadLightMask")
        if (groundHeadLight != null) {
            groundHeadLight.name = "ground_light_mask"
            groundHeadLight.alpha = 0.5f
            addChild(groundHeadLight)
        }
        groundLightMask = groundHeadLight
    }

    override fun doDispose() {
        // Teardown removes the ground mask, takes the vehicle off its lane's street and disposes
        // the engine loop before the base class disposes.
        groundLightMask?.let { it.parent?.removeChild(it); groundLightMask = null }

        lane?.let { it.street.remove(this@StreetVehicle); lane = null }

        engineSoundLoop?.let { it.dispose(); engineSoundLoop = null }
        super.doDispose()
    }

    override fun doTapSound() {
        tapSound()
    }

    override fun doUpdateLight() {
        val stageModel = landscapeView.stageModel
        val lightModel = stageModel.light
        isDark = lightModel.isDarkForHuman
        // Depth is passed to the stage model in meters, so both matrices match the vehicle's
        // distance.
        val worldZ = worldZ / landscapeView.pixelsPerMeter
        stageModel.findColorTransform(light, worldZ)
        stageModel.findColorTransform(airLight, worldZ, "light")

        body?.colorTransform = light
        front?.colorTransform = light
        back?.colorTransform = light
        wheel1?.colorTransform = light
        wheel2?.colorTransform = light
        // Each layer is colorized with its own color, then multiplied by the scene light, so a
        // white color1 (-1) shows only the light.
        colorLayer1?.let { ColorMatrix.setColorize(v, color1); ColorMatrix.multiply(v, light); it.colorTransform = v }
        colorLayer2?.let { ColorMatrix.setColorize(v, color2); ColorMatrix.multiply(v, light); it.colorTransform = v }

        // In the dark the headlight is shown with air light; otherwise it is hidden.
        headLightMc?.isVisible = isDark
        headLightMc?.colorTransform = if (isDark) airLight else light

        container.getChildByName("rear_light")?.colorTransform = airLight
        container.getChildByName("shadow")?.colorTransform = light
        groundLightMask?.isVisible = isDark
        groundLightMask?.colorTransform = airLight
    }

    val boundsWidth: Float
        get() = identityWidth * Math.abs(scaleX)

    protected fun honk(s: String? = null) {
        honk(s, 1f)
    }

    /**
     * Generates random speed if it wasn't assigned previously
     */
    open fun randomise() {
        // Keeps a speed that was already set; otherwise draws one from speedRange.
        if (preferredSpeed.isNaN()) preferredSpeed = RandomUtils.randomFloatInRange(speedRange)
    }

    /**
     * Picks a random lane of a random car street.
     */
    fun randomiseLane(): StreetLane {
        // Picks a uniform random entry of carStreetIndices, so at least one car street must exist.
        val selectedStreetIndex = streetLife.carStreetIndices[(Math.random() * streetLife.carStreetIndices.size).toInt()]
        val street = streetLife.roads[selectedStreetIndex] as CarStreet
        // Only a street with exactly two lanes can yield lane 1, with 50% chance; any other street
        // always uses lane 0.
        val selectedLaneIndex = if (street.lanes.size == 2 && !(Math.random() < 0.5)) 1 else 0
        return street.lanes[selectedLaneIndex]
    }

    /**
     * Randomise location for specified lane or random one if null
     */
    @JvmOverloads
    fun randomiseLocation(exit: Boolean, lane: StreetLane? = null) {
        val carStreetLocation = StreetLocation()
        carStreetLocation.lane = lane ?: randomiseLane()
        if (exit) {
            // Anchor 1 makes setStreetLocation ignore x and start at a border.
            carStreetLocation.anchor = 1
        } else {
            // Otherwise x is uniform between the two borders, including the off-screen margins.
            carStreetLocation.x = (leftBorderX + (rightBorderX - leftBorderX) * Math.random()).toFloat()
        }
        setStreetLocation(carStreetLocation)
    }

    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        engineSoundLoop?.let { it.setPlay(value); it.update(true) }
    }

    protected fun setSpeedRange(d: Float, e: Float) {
        val f = landscapeView.vectorScale
        speedRange.setRange(d * f, e * f)
    }

    fun setStreetLocation(loc: StreetLocation) {
        val lane = loc.lane
        val x = loc.x
        val anchor = loc.anchor
        var z = loc.z
        val lane1 = this.lane
        // Assigning the current lane again returns early, so the vehicle is never added twice.
        if (lane1 === lane) return

        if (lane1 != null)
            streetLife.removeActor(this)
        this.lane = lane
        if (preferredSpeed.isNaN())
            preferredSpeed = RandomUtils.randomFloatInRange(speedRange)

        val zPart = Math.random().toFloat()
        if (z.isNaN())
            // When no depth is given, it is random between the lane's z1 and z2, e.g. z1 10 and z2
            // 20 with zPart 0.3 gives 13.
            z = lane.z1 + (lane.z2 - lane.z1) * zPart
        worldZ = z
        var direction = lane.direction
        // The lane's direction is reversed only when neither AppConfig flag is set and
        // countryTrafficSide is 1.
        if (!AppConfig.keepLaneDirection && !AppConfig.keepTrafficSide && streetLife.countryTrafficSide == 1) {
            direction = Orientation.opposite(direction)
        }
        setDirection(direction)
        // Anchor 1 with direction 2 starts at leftBorderX, while any other anchor 1 or 2 starts at
        // rightBorderX; all other anchors use loc.x. doFindVacantX may then adjust that value.
        val carX = doFindVacantX(if (anchor == 1 || anchor == 2) if (anchor == 1 && direction == 2) leftBorderX else rightBorderX else x)
        screenX = carX
        layoutGroundLight()
        streetLife.addActor(this)
        lane.street.add(this)
        // Light is applied right away for the new depth.
        doUpdateLight()
    }

    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val scale = (landscapeView.vectorScale * symbolScale)
        groundLightPoint = groundLightPoint ?: Point2()
        val point = checkNotNull(groundLightPoint)
        point.x = x * scale
        point.y = y * scale
    }

    /**
     * Identity width given in vector units, scaled to the screen.
     */
    protected fun setVectorIdentityWidth(width: Float) {
        identityWidth = width * (landscapeView.vectorScale * symbolScale)
    }

    protected fun startSound(soundName: String, volume: Float = 1f) {
        if (landscapeView.yostage.stageModel.soundManager == null) return
        val sound = landscapeView.yostage.soundPool.load("yolib/" + soundName)
        // Pans by screen position: x 0 gives -1, mid-screen gives 0 and the right edge gives 1,
        // clamped to that range.
        sound.pan = 1f.coerceAtMost((-1f).coerceAtLeast(screenX / landscapeView.width * 2 - 1))
        // Volume is scaled by 0.2 and clamped to 0..1, so the default volume 1 plays at 0.2.
        sound.volume = 1f.coerceAtMost(0f.coerceAtLeast(volume * volumeSpaceFactor * .2f))
        sound.play()
    }

    /**
     * Common motion tick

     * @param deltaSpeed
     */
    protected fun tickMotion(deltaSpeed: Float) {
        val directionSign = directionSign
        // vx is a speed without sign; directionSign sets whether screenX grows or shrinks.
        val dx = vx * deltaSpeed * directionSign
        val newX = screenX + dx
        screenX = newX

        // The angle change is the distance times 1/wheelRadius, so wheels turn only when rotated
        // parts were resolved.
        val dAngle = vx * deltaSpeed * getDxToAngleFactor()
        getWheel1RotatedPart()?.let { it.rotation += dAngle }
        getWheel2RotatedPart()?.let { it.rotation += dAngle }

        layoutGroundLight()
        // Exits only past the border ahead in the direction of travel.
        if (directionSign > 0 && newX > rightBorderX || directionSign < 0 && newX < leftBorderX) exited()
    }

    protected fun tickSpeed(deltaSpeed: Float, speedTo: Float, acceleration: Float) {
        var speedTo1 = speedTo
        if (speedTo1.isNaN()) return
        if (vx == speedTo1) return
        // Example: vx 0.1, target 0.15, acceleration 0.0001, deltaSpeed 16 gives dv 0.0016.
        var dv = deltaSpeed * (if (vx < speedTo1) acceleration else -acceleration)
        // The product stays positive while the step falls short of the target; a step that would
        // overshoot snaps vx to the target instead.
        if ((speedTo1 - (vx + dv)) * dv > 0) {
            vx += dv
        } else {
            vx = speedTo1
        }
    }

    fun honk(s: String?, volume: Float) {
        var muteViaHacking: String?
        if (s == null) {
            val honkSoundNames = honkSoundNames
            if (honkSoundNames == null) return
            muteViaHacking = RandomUtils.pickRandomString(honkSoundNames)
        }
        else muteViaHacking = s
        startSound(muteViaHacking, volume)
    }

    /**
     * Hook for picking a start x that is not taken; by default it returns x unchanged.
     */
    protected open fun doFindVacantX(x: Float): Float {
        return x
    }

    companion object {
        protected val DEFAULT_SPEED_RANGE = Range(0.08f, 0.15f)
        private var ourInstanceCounter = 0
        protected const val DEFAULT_ACCELERATION = 0.0001f
    }

}
