/*
 * Creates i Lantern children named "lantern1" to "lanternN", where i = 3 gives lantern1 to
 * lantern3, all at this distance. They share one wind force, computed on attach and recomputed on
 * each wind model change, after which every Lantern child updates its sticks. The listener is
 * added on attach and removed on detach.
 */
package yo.lib.gl.town.lantern

import kotlin.math.abs
import rs.lib.util.MathUtil
import engine.display.DisplayContainer as DisplayObjectContainer
import app.event.Event
import app.event.Listener
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.util.DynamicWindModel

class Lanterns(i: Int, distance: Float, private val windModel: DynamicWindModel) :
        LandscapePart() {
    var lanternWindForce: Float = 0F
        private set

    var nightLightMask: DisplayObjectContainer? = null

    fun getLanternAtIndex(i: Int): Lantern {
        return myChildren[i] as Lantern
    }

    private val onWindSpeedChange: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            lanternWindForce = computeLanternWindForce()
            val n = myChildren.size
            for (i in 0 until n) {
                val c = myChildren[i] as LandscapePart
                if (c is Lantern) {
                    c.onWindSpeedChange()
                }
            }
        }
    }

    init {
        this.distance = distance
        for (i in 0 until i) {
            add(Lantern(distance, "lantern" + (i + 1)))
        }
    }

    /**
     * Wind speed is clamped to the range -8 to 8 before the curve with 3f is applied; for example,
     * 12 becomes 8 and -20 becomes -8.
     */
    private fun computeLanternWindForce(): Float {
        var windSpeed = windModel.speed
        if (abs(windSpeed) > 8f)
            windSpeed = if (windSpeed > 0) 8f else -8f
        return MathUtil.curve(windSpeed, 3f)
    }

    override fun doAttach() {
        lanternWindForce = computeLanternWindForce()
        windModel.onChange.add(onWindSpeedChange)
    }

    override fun doDetach() {
        windModel.onChange.remove(onWindSpeedChange)
    }

}
