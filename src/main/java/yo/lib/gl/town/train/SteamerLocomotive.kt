/*
 * Steam locomotive that plays a DragonBones engine armature inside its container and turns three
 * wheels at the train's speed. Construction starts the animation and looks up the wheels; tick
 * then drives both before the base tick.
 */
package yo.lib.gl.town.train

import dragonBones.Armature
import engine.display.DisplayObject
import engine.display.DisplayContainer as DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeView

class SteamerLocomotive(landscapeView: LandscapeView, private val locoContainer: DisplayObjectContainer, var engineArmature: Armature) : Locomotive(landscapeView, locoContainer) {
    private lateinit var wheel3: DisplayObjectContainer
    private lateinit var wheel3RotatedPart: DisplayObjectContainer

    init {
        engineArmature.animation.gotoAndPlay("default")
        engineArmature.animation.timeScale = 1f

        val engineDob = engineArmature.display as DisplayObject
        engineDob.x = vectorScale * -25.8f
        engineDob.y = vectorScale * -157.35f
        // Inserted just below the last existing child, so that child stays on top of the engine.
        locoContainer.addChildAt(engineDob, locoContainer.children.size - 1)

        setWheelRadius(18.725f)
        attachX = vectorScale * 471f

        readWheels(locoContainer)

        wheel3 = locoContainer.getChildByName("wheel3") as DisplayObjectContainer
        wheel3RotatedPart = wheel3.getChildByName("rotatedPart") as DisplayObjectContainer

    }

    override fun tick(deltaMs: Long) {
        // Animation speed scales with vx, e.g. vx 0.05 gives 1 and 0.1 gives 2.
        engineArmature.animation.timeScale = train.vx / 0.05f
        val delta = deltaMs.toFloat()
        val dt = delta/ 1000f
        if (this.isPlay) {
            engineArmature.advanceTime(dt)
        }

        // Rotation step is this frame's travel (vx × ms), signed by direction and converted to an
        // angle.
        val da = train.vx * delta * directionSign * getDxToAngleFactor()

        getWheel1RotatedPart()?.let { it.rotation += da }
        getWheel2RotatedPart()?.let { it.rotation += da }

        wheel3RotatedPart.rotation += da

        super.tick(deltaMs)
    }
}
