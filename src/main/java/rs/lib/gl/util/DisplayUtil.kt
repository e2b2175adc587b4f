package rs.lib.gl.util

import app.core.AppConfig
import app.core.DeviceFlags
import engine.display.DisplayContainer
import engine.display.DisplayObject
import engine.display.Point2
import engine.display.Rectangle
import app.sprite.MovieClip
import app.sprite.Sprite
import engine.ui.text.TextSprite
import rs.lib.gl.ui.UiControl

/**
 * Helpers for finding, sizing and copying display objects whose size depends on their concrete
 * type.
 */
object DisplayUtil {

    /**
     * Find a display object by path
     *
     * @param parent The parent
     * @param pathIn The path
     * @return The display object or null
     */
    fun findByPath(parent: DisplayObject?, pathIn: String): DisplayObject? {
        // Returns null for any non-container, which also ends the search when a path segment is
        // missing.
        if (parent !is DisplayContainer) {
            return null
        }
        var path = pathIn
        var nextPath: String? = null
        // Splits at the first slash; for "a/b/c" it looks up "a" and recurses with "b/c".
        val i = path.indexOf("/")
        if (i != -1) {
            nextPath = path.substring(i + 1)
            path = path.substring(0, i)
        }
        val dob = parent.getChildByName(path)

        return if (nextPath == null) dob else findByPath(dob, nextPath)
    }

    /**
     * Find a Sprite DisplayObject by path id
     *
     * @param parent The parent
     * @param path   The path of the display object
     * @return A sprite or null
     */
    fun findSpriteByPath(parent: DisplayObject, path: String): Sprite? {
        val dob = findByPath(parent, path)
        return if (dob is Sprite) dob else null
    }

    /**
     * Get display object height. Must be used to obtain height of DOBs with custom scaling.
     *
     * @param dob The Display Object to query
     * @return Height
     */
    fun getDisplayHeight(dob: DisplayObject): Float {
        // Types not listed report 0.
        return when (dob) {
            is UiControl -> dob.getHeight()
            is RsBox -> dob.height
            is TextSprite -> dob.height
            is Sprite -> dob.height
            is ScalableObject -> dob.height
            else -> 0f
        }
    }

    /**
     * Get display object width. Must be used to obtain width of DOBs with custom scaling.
     *
     * @param dob The Display Object to query
     * @return Width
     */
    fun getDisplayWidth(dob: DisplayObject): Float {
        return when (dob) {
            is UiControl -> dob.getWidth()
            is RsBox -> dob.width
            is TextSprite -> dob.width
            is Sprite -> dob.width
            is ScalableObject -> dob.width
            else -> 0f
        }
    }

    fun validate2(dob: DisplayObject) {
        if (dob is UiControl) dob.validate()
    }

    /**
     * Keeps the largest width and height seen among the node and its visible descendants; sizes
     * are compared, positions are ignored.
     */
    private fun accumulateSize(dob: DisplayObject, outSize: Point2) {
        outSize.setX(Math.max(outSize.getX(), getDisplayWidth(dob)))
        outSize.setY(Math.max(outSize.getY(), getDisplayHeight(dob)))
        if (dob !is DisplayContainer) return

        val n = dob.children.size
        for (i in 0..n - 1) {
            val child = dob.children[i]
            // Invisible children and their subtrees are left out of the measurement.
            if (!child.isVisible) continue
            accumulateSize(child, outSize)
        }
    }

    /**
     * Is "container" an ancestor of "dob"
     *
     * @param container The possible ancestor
     * @param dob       The potential child
     * @return True if container is an ancestor of dob
     */
    fun isAncestorOf(container: DisplayObject, dob: DisplayObject?): Boolean {
        // The container counts as an ancestor of itself.
        var show: DisplayObject? = dob
        while (show != null) {
            if (show === container) return true
            show = show.parent
        }
        return false
    }

    /**
     * Calculate display diagonals from all visible display objects
     *
     * @param dob      The root display object
     * @param outPoint The output point that will hold diagonals
     */
    fun measure(dob: DisplayObject, outPoint: Point2) {
        outPoint.setX(0f)
        outPoint.setY(0f)
        accumulateSize(dob, outPoint)
    }

    /**
     * Calculate display diagonals from all visible display objects
     *
     * @param dob The root display object
     * @return The boundary rectangle
     */
    fun getBoundsRect(dob: DisplayObject): Rectangle {
        val pt = Point2()
        measure(dob, pt)
        val size = 30
        // Enforces a minimum size of 30 scaled by dpi; the rectangle is centred on the measured
        // area, so a smaller area gets a negative origin.
        val border = size * DeviceFlags.dpiScale
        val w = Math.max(pt.getX(), border)
        val h = Math.max(pt.getY(), border)
        return Rectangle(pt.getX() / 2f - w / 2f, pt.getY() / 2f - h / 2f, w, h)
    }

    /**
     * Add "child" to "parent" or remove it from there
     *
     * @param parent The parent container
     * @param child  The child to nest or unnest
     * @param value  If true the child will be nested. Otherwise it will be unnested.
     * @param index  The index to nest at, -1 to append
     */
    @JvmStatic
    @JvmOverloads
    fun nestAt(parent: DisplayContainer?, child: DisplayObject?, value: Boolean, index: Int = -1) {
        if (child == null) return

        if (parent == null) {
            AppConfig.error("UiUtil.nest(), parent instanceof null")
            return
        }

        // Checks only whether the child has any parent, so a child held by another container is
        // neither added here nor removed.
        val current = child.parent !== null
        if (value == current) return

        if (value) {
            if (index == -1) {
                parent.addChild(child)
            } else {
                parent.addChildAt(child, index)
            }
        } else {
            parent.removeChild(child)
        }
    }

    /**
     * Clone display object
     *
     * @param dob The display object to clone
     * @return The clone or null if the type is not supported
     */
    fun cloneDisplay(dob: DisplayObject): DisplayObject? {
        // Copies only type, texture or source, name, position and pivot; scale, rotation and alpha
        // are not copied.
        val dobClone: DisplayObject

        if (dob is MovieClip) {
            val mc = dob
            val mcMc = MovieClip(mc.getSource())
            dobClone = mcMc
        } else if (dob is Sprite) {
            val spr = dob
            val s = spr.texture
            val sprS = Sprite(s)
            sprS.setSize(spr.width, spr.height)
            dobClone = sprS
        } else if (dob is DisplayContainer) {
            val dc = dob
            val dcDc = DisplayContainer()
            for (childDob in dc.children) {
                val childDobClone = cloneDisplay(childDob) ?: return null
                // Returns null if any child is of an unsupported type, since the recursive call then
                // returns null.
                dcDc.addChild(childDobClone)
            }
            dobClone = dcDc
        } else {
            AppConfig.error("DisplayUtil.clone() unexpected dob type")
            return null
        }
        dobClone.name = dob.name
        val x = dob.x
        dobClone.x = x
        dobClone.y = dob.y
        dobClone.pivotX = dob.pivotX
        dobClone.pivotY = dob.pivotY
        return dobClone
    }

    /**
     * Set the width of a display object
     *
     * @param dob    The target display object
     * @param width The width
     */
    fun setDisplayWidth(dob: DisplayObject, width: Float) {
        when (dob) {
            is UiControl -> dob.setWidth(width)
            is RsBox -> dob.width = width
            is TextSprite -> dob.width = width
            is Sprite -> dob.width = width
            is ScalableObject -> dob.width = width
        }
        // RsBox also matches the when above, so its width is set a second time.
        if (dob is RsBox) dob.width = width
    }

    /**
     * Set x y width height of the display object
     *
     * @param dob    Item
     * @param left   Left edge
     * @param top    Top edge
     * @param width  Width
     * @param height Height
     */
    fun setPositionAndSize(dob: DisplayObject, left: Int, top: Int, width: Int, height: Int) {
        dob.x = left.toFloat()
        dob.y = top.toFloat()

        setSize2(dob, width.toFloat(), height.toFloat())
    }

    /**
     * Set display object width and height
     *
     * @param dob    The object
     * @param width  New width
     * @param height New height
     */
    fun setSize2(dob: DisplayObject?, width: Float, height: Float) {
        if (dob == null) return
        if (dob is UiControl) {
            dob.setSize(width, height)
            return
        }

        if (dob is Sprite) {
            dob.setSize(width, height)
            return
        }

        if (dob is ScalableObject) {
            dob.setSize(width, height)
        }
        // RsBox gets setSize here even after a ScalableObject match.
        if (dob is RsBox) dob.setSize(width, height)
    }

    fun setDisplayHeight(dob: DisplayObject, height: Float) {
        when (dob) {
            is UiControl -> dob.setHeight(height)
            is RsBox -> dob.height = height
            is TextSprite -> dob.height = height
            is Sprite -> dob.height = height
            is ScalableObject -> dob.height = height
        }
        if (dob is RsBox) dob.height = height
    }
}
