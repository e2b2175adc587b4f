/*
 * Rotates a "wheel" sprite at a rate derived from the stage model's 2D wind speed and tints it for
 * the scene light at this part's distance. doAttach looks up the wheel, hooks the tick listener
 * and computes speed and tint. doDetach unhooks the listener. A weather or full stage model change
 * recomputes both speed and tint, while a light-only change recomputes just the tint.
 */
package app.landscape.street

import app.color.ColorMatrix
import app.event.Event
import app.event.Listener
import app.sprite.Sprite
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModelDelta

class WindWheelPart(path: String, distance: Float) : LandscapePart(path) {
    /**
     * lateinit and assigned in doAttach, so update, updateLight and the tick listener depend on
     * attach having run.
     */
    private lateinit var myWheel: Sprite
    private var rotationSpeed = 0.0f
    private val colorTransform: FloatArray
    private val tickListener = object : Listener<Event?> {
        override fun onEvent(event: Event?) {
            // ticker delta is in milliseconds
            val deltaTime = (stageModel.ticker.delta / 1000.0f)
            // For example, 0.157 rad/s over a 16 ms tick adds about 0.0025 rad.
            val rotation = rotationSpeed * deltaTime
            myWheel.rotation = myWheel.rotation + rotation
        }
    }

    init {
        this.myDistance = distance
        colorTransform = ColorMatrix.newIdentity()
        this.add(StaticObjectPart("base", distance))
    }

    fun update() {
        val windSpeed2d = this.stageModel.getWindSpeed2d()
        // Squaring drops the sign, which is restored below. Wind -3 gives 9 degrees, about 0.157
        // rad, which becomes -0.157 so the wheel turns the other way.
        val speed = windSpeed2d * windSpeed2d
        // squared wind speed taken as degrees per second, converted to radians
        rotationSpeed = (speed.toDouble() * 3.141592653589793 / 180.0).toFloat()
        if (windSpeed2d < 0.0f) {
            rotationSpeed = -rotationSpeed
        }
        updateLight()
    }

    fun updateLight() {
        // The same array is passed on every call and then assigned to the wheel.
        this.stageModel.findColorTransform(this.colorTransform, this.myDistance)
        this.myWheel.colorTransform = this.colorTransform
    }

    override fun doAttach() {
        this.stageModel.ticker.onTick.add(tickListener)
        val childByName = this.contentContainer.getChildByName("wheel")
        myWheel = childByName as Sprite
        update()
    }

    override fun doDetach() {
        this.stageModel.ticker.onTick.remove(tickListener)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.weather) {
            update()
        }
        else if (delta.light) {
            updateLight()
        }
    }
}
