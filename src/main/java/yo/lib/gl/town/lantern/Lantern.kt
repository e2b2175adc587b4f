/*
 * Tints one lantern's body and its two lamps from the stage model, and passes them a wind force
 * read from the parent Lanterns. On attach it finds the "leftLamp", "rightLamp" and "body"
 * children and builds a LanternLamp for each lamp, offset by minus or plus 30 × vectorScale. It
 * then gives the egg to the right lamp and applies wind and colour. After that, stage model
 * changes recolour the lantern, and the parent calls onWindSpeedChange to push a new force.
 */
package yo.lib.gl.town.lantern

import app.color.ColorMatrix
import engine.display.DisplayContainer as DisplayObjectContainer
import engine.display.DisplayObject
import app.sprite.Sprite
import yo.lib.gl.effects.eggHunt.Egg
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class Lantern(myDistance: Float, path: String) : LandscapePart(path) {
    val host: Lanterns
        get() {
            // The cast throws unless the parent is a Lanterns, so a Lantern must only be added to
            // a Lanterns container.
            return parent as Lanterns
        }

    @JvmField
    var egg: Egg? = null

    private lateinit var myLeftLamp: LanternLamp
    private lateinit var myRightLamp: LanternLamp
    private lateinit var myBody: Sprite

    init {
        this.myDistance = myDistance
    }

    /**
     * Both matrices are reused on every update, one filled for the general tint and the other for
     * the "light" tint, each at 225.
     */
    private val colorTransform: FloatArray = ColorMatrix.newIdentity()
    private val airColorTransform: FloatArray = ColorMatrix.newIdentity()

    private fun update() {
        val thisContentContainer = contentContainer!!
        val body = thisContentContainer.getChildByName("body") as DisplayObject

        stageModel.findColorTransform(colorTransform, 225f)
        stageModel.findColorTransform(airColorTransform, 225f, "light")
        body.colorTransform = colorTransform
        myLeftLamp.update(colorTransform, airColorTransform)
        myRightLamp.update(colorTransform, airColorTransform)
    }

    private fun updateSticksForce() {
        // Both sticks receive the same negated force; for example, a host force of 0.5 becomes
        // -0.5.
        val value = -host.lanternWindForce
        myLeftLamp.stick.setForce(value)
        myRightLamp.stick.setForce(value)
    }

    override fun doAttach() {
        val contentContainer = this.contentContainer!!
        contentContainer.setInteractive(false)
        val scale = vectorScale

        val deltaX = 30 * scale
        val leftLamp = contentContainer.getChildByName("leftLamp") as DisplayObjectContainer
        val rightLamp = contentContainer.getChildByName("rightLamp") as DisplayObjectContainer
        myLeftLamp = LanternLamp(this, leftLamp, -deltaX)
        myRightLamp = LanternLamp(this, rightLamp, deltaX)
        myBody = contentContainer.getChildByName("body") as Sprite
        myBody.setInteractive(false)

        // The egg is read only here, so it must be set before attach to reach the right lamp.
        myRightLamp.egg = egg

        // Both calls use the lateinit lamps, so they must run after the lamps are built above.
        updateSticksForce()
        update()
    }

    override fun doDetach() {
        myLeftLamp.dispose()
        myRightLamp.dispose()
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.day || delta.light) {
            update()
        }
    }

    /**
     * Called by Lanterns on every wind change; it relies on doAttach having created the lamps.
     */
    fun onWindSpeedChange() {
        updateSticksForce()
    }
}
