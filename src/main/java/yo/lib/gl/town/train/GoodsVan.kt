/*
 * Builds the cargo shown on a goods wagon from sprite-tree assets. randomise picks a builder by
 * type. Each builder creates display objects by key, places them at the GoodsVanKt points, names
 * them, adds them to the van's display containers and tints them through colour matrices. type,
 * openContainerLoad and tankType must be set before randomise runs, because the builders read them
 * then.
 */
package yo.lib.gl.town.train

import rs.lib.gl.sprite.SpriteTree
import app.color.ColorMatrix
import engine.display.DisplayObject
import engine.display.DisplayContainer as DisplayObjectContainer
import yo.lib.gl.town.train.GoodsVanKt.COAL_POINT
import yo.lib.gl.town.train.GoodsVanKt.SAND_POINT
import yo.lib.gl.town.train.GoodsVanKt.CONTAINER_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_CENTER_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POLES_POINT
import yo.lib.gl.town.train.GoodsVanKt.WOOD_POINT
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * spriteTree supplies every cargo display object built here; the three settings below only take
 * effect when randomise is called.
 */
class GoodsVan(val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject ) : Van(landscapeView, dob) {
    /**
     * Possible value: empty, sand, coal.
     */
    var openContainerLoad: String? = null
    /**
     * 1 - open container,
     * 2- tank
     * 3 - wood
     */
    var type = 0
    /**
     * milk,
     * oil,
     * well,
     */
    var tankType: String? = null


    init {
        attachX = vectorScale * 257.2f
    }

    /**
     * Only reached from randomiseOpenContainer when the load is "coal". Index 0 places the coal at
     * the bottom of container's display order.
     */
    private fun randomiseCoal() {
        val coalDob = spriteTree.buildDobForKey("Coal")
        coalDob as DisplayObjectContainer
        coalDob.x = COAL_POINT.x
        coalDob.y = COAL_POINT.y
        container.addChildAt(coalDob, 0)
        coalDob.name = "coal"

        val matrix = coalDob.requestColorTransform()

        ColorMatrix.setMultiplier(matrix, 0x222222)
    }

    /**
     * The container sprite goes into content, while coal and sand go into container. The "body"
     * child is colorized before any load is added.
     */
    private fun randomiseOpenContainer() {
        val openContainerDob = spriteTree.buildDobForKey("VanContainer")
        openContainerDob as DisplayObjectContainer
        openContainerDob.x = CONTAINER_POINT.x
        openContainerDob.y = CONTAINER_POINT.y
        (content as DisplayObjectContainer).addChild(openContainerDob)
        openContainerDob.name = "container"
        val bodyDob = openContainerDob.getChildByName("body") as DisplayObject
        val matrix = bodyDob.requestColorTransform()
        ColorMatrix.setColorize(matrix, 0x61403B)
        bodyDob.applyColorTransform()
        // A null load counts as "empty". "empty" and any value other than "coal" or "sand" add no
        // load.
        val load = this.openContainerLoad?:"empty"
        when(load) {
            "coal" -> this.randomiseCoal()
            "sand" -> {
                this.randomiseSand()
            }
        }
    }

    /**
     * Only reached from randomiseOpenContainer when the load is "sand"; it is inserted at index 0
     * of container, like coal.
     */
    private fun randomiseSand() {
        val sandDob = spriteTree.buildDobForKey("Sand") as DisplayObject
        sandDob.x = SAND_POINT.x
        sandDob.y = SAND_POINT.y
        container.addChildAt(sandDob, 0)
        sandDob.name = "sand"

        val matrix = sandDob.requestColorTransform()
        ColorMatrix.setMultiplier(matrix, 0xCDB055)
    }


    /**
     * The tank needs children named "body" and "rails"; a missing one makes the cast throw.
     */
    private fun randomiseTank() {
        softBlackTrolleyTop()
        val tankDob = spriteTree.buildDobForKey("Tank")
        tankDob as DisplayObjectContainer
        tankDob.x = TANK_POINT.x
        tankDob.y = TANK_POINT.y
        this.container.addChild(tankDob)
        tankDob.name = "tank"
        val bodyDob = tankDob.getChildByName("body") as DisplayObject
        val railsDob = tankDob.getChildByName("rails") as DisplayObject

        // This default colour is used, with no logo, when tankType is null or not one of the three
        // names.
        var color = 0x46413A
        var logoId: String? = null
        when(tankType) {
            "milk" -> {
                color = 0xFFFFFF
                logoId = "Milk"
            }
            "oil" -> {
                color = 0x46413A
                // Only the oil branch sets rails visible; otherwise they keep the visibility the
                // Tank asset was built with.
                railsDob.isVisible = true
                logoId = "Oil"
            }
            "well" -> {
                color = 0xFFDC6B
                logoId = "WellLogo"
            }
        }

        if (logoId != null) {
            val logoDob = spriteTree.buildDobForKey(logoId)
            // The logo is positioned in tankDob's own coordinates, so it follows the tank.
            logoDob.x = TANK_CENTER_POINT.x * vectorScale
            logoDob.y = TANK_CENTER_POINT.y * vectorScale
            if (tankType == "oil") {
                logoDob.alpha = 0.15f
            }
            // A horizontal scale of 0 marks the logo for Van.deepMirror, which turns it to face the
            // train's direction when the van is attached.
            logoDob.scaleX = 0f
            tankDob.addChild(logoDob)
        }

        var matrix = bodyDob.requestColorTransform()
        ColorMatrix.setColorize(matrix, color)
        bodyDob.applyColorTransform()

        // Rails get the same tint as the body, but only when visible, e.g. always for "oil".
        if (railsDob.isVisible) {
            matrix = railsDob.requestColorTransform()
            ColorMatrix.setColorize(matrix, color)
            railsDob.applyColorTransform()
        }
    }


    /**
     * Wood, poles and flat car all share one tint and are appended in that order, so the flat car
     * draws over the poles and the poles over the wood.
     */
    private fun randomiseWood() {
        softBlackTrolleyTop()
        val woodDob = spriteTree.buildDobForKey("Wood")
        woodDob.x = WOOD_POINT.x * vectorScale
        woodDob.y = WOOD_POINT.y * vectorScale
        container.addChild(woodDob)
        woodDob.name = "wood"
        var color = 0x785440
        var matrix = woodDob.requestColorTransform()
        ColorMatrix.setColorize(matrix, color)
        woodDob.applyColorTransform()

        val polesDob = spriteTree.buildDobForKey("FlatCarPoles")
        polesDob.x = FLAT_CAR_POLES_POINT.x * vectorScale
        polesDob.y = FLAT_CAR_POLES_POINT.y * vectorScale
        container.addChild(polesDob)
        polesDob.name = "poles"

        ColorMatrix.setColorize(polesDob.requestColorTransform(), color)
        polesDob.applyColorTransform()

        val flatCarDob = spriteTree.buildDobForKey("FlatCar")
        flatCarDob.x = FLAT_CAR_POINT.x * vectorScale
        flatCarDob.y = FLAT_CAR_POINT.y * vectorScale
        container.addChild(flatCarDob)
        flatCarDob.name = "flatCar"

        ColorMatrix.setColorize(flatCarDob.requestColorTransform(), color)
        flatCarDob.applyColorTransform()
    }

    /**
     * Called first by the tank and wood builders. Requires a "trolley" container with a "top"
     * child; otherwise the cast throws.
     */
    private fun softBlackTrolleyTop() {
        val trolleyDob = container.getChildByName("trolley") as DisplayObjectContainer
        val topDob = trolleyDob.getChildByName("top") as DisplayObject
        ColorMatrix.setColorize(topDob.requestColorTransform(), 0x5555555)
        topDob.applyColorTransform()
    }

    /**
     * Works on a local copy, so type 0 builds an open container while this.type stays 0. Values
     * other than 0–3 build nothing.
     */
    fun randomise() {
        var type = this.type
        if (type == 0) {
            type = 1
        }
        when (type) {
            1 -> {
                randomiseOpenContainer()
            }
            2 -> {
                randomiseTank()
            }
            3 -> {
                randomiseWood()
            }
        }
    }

}
