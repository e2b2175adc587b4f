/*
 * Colors a landscape object for its distance and material, switching to a snow look either always
 * or in winter. Attaching sets interactivity on containers and updates, and stage changes flagged
 * all or light update again. When the content has a snow child, that child shows only in winter
 * and the snow and body are colored separately; otherwise the whole object is colored with the
 * chosen material.
 */
package yo.lib.gl.stage.landscape.parts

import engine.display.DisplayObject
import engine.display.DisplayContainer as DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.model.location.climate.SeasonMap

open class StaticObjectPart(name: String, distance: Float) : LandscapePart(name) {
    var material : String = "ground"
    @JvmField
    var snowInWinter: Boolean = false

    /**
     * Always show snow, do not check season.
     */
    var snowAlways: Boolean = false

    @JvmField
    var interactive: Boolean = false

    init {
        // The constructor distance goes into the base class distance.
        super.distance = distance
    }

    override fun doAttach() {
        val dob = dob ?: return

        if (dob is DisplayObjectContainer) {
            dob.setInteractive(interactive)
        }

        doUpdate()
    }

    override fun doDetach() {
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        var effectiveMaterial : String = material;
        // snowAlways overrides snowInWinter and the season check.
        if (snowAlways)
        {
            effectiveMaterial = "snow"
        }
        else if (snowInWinter)
        {
            val day = stageModel.day;
            if (day.seasonId == SeasonMap.SEASON_WINTER) effectiveMaterial = "snow"
        }

        val container = contentContainer

        // "snow_mc" is preferred over "snow"; the same order applies to the body child.
        val snowDob = container.getChildByName("snow_mc") ?: container.getChildByName("snow")

        if (snowDob != null) {
            // Assumes a body child exists whenever a snow child does.
            val bodyDisplayObject = (container.getChildByName("body_mc") ?: container.getChildByName("body")) as DisplayObject
            val day = stageModel.day
            // The snow child's visibility follows winter only, so with snowAlways outside winter
            // it stays hidden but still gets the snow coloring.
            val snow = day.seasonId == SeasonMap.SEASON_WINTER
            snowDob.isVisible = snow
            if (snowAlways || snow) {
                setDistanceColorTransform(snowDob, myDistance, "snow")
                setDistanceColorTransform(bodyDisplayObject, myDistance)
            } else {
                setDistanceColorTransform(bodyDisplayObject, myDistance)
            }
        } else {
            // effectiveMaterial is used only on this path.
            val dob = checkNotNull(dob)
            val ct = dob.requestColorTransform()
            stageModel.findColorTransform(ct, myDistance, effectiveMaterial)
            dob.applyColorTransform()
        }
    }


}
