/*
 * Holds the three textures of a skin part, the fixed widths of its two end parts, and its bounds.
 * The values are given once to the constructor and are read-only afterwards; this class does no
 * drawing.
 */
package rs.lib.gl.ui;

import app.sprite.Texture;
import engine.display.Rectangle;

/**
 * A skin part cut in three along its type's axis (rs.lib.gl.util.ThreePartBox): the left and right
 * parts keep their size and the centre stretches.
 */
public class Control {
    /**
     * The values a Control's type takes, naming the axis along which it is cut.
     */
    public static final String HORIZONTAL = "horizontal";
    public static final String VERTICAL = "vertical";

    /**
     * The bounds of the whole skin part.
     */
    public static class Layout {
        private final Rectangle bounds;

        public Layout(Rectangle bounds) {
            this.bounds = bounds;
        }

        public Rectangle getBounds() {
            return bounds;
        }
    }

    private final String type;
    private final Texture left;
    private final Texture center;
    private final Texture right;
    /**
     * Widths of the left and right parts, which keep their size while the centre takes the rest.
     */
    private final float leftWidth;
    private final float rightWidth;
    /**
     * The bounds are wrapped in a Layout when the object is built.
     */
    private final Layout layout;

    public Control(String type, Texture left, Texture center, Texture right, float leftWidth, float rightWidth, Rectangle bounds) {
        this.type = type;
        this.left = left;
        this.center = center;
        this.right = right;
        this.leftWidth = leftWidth;
        this.rightWidth = rightWidth;
        this.layout = new Layout(bounds);
    }

    public String getType() {
        return type;
    }

    public Texture getLeft() {
        return left;
    }

    public Texture getCenter() {
        return center;
    }

    public Texture getRight() {
        return right;
    }

    public float getLeftWidth() {
        return leftWidth;
    }

    public float getRightWidth() {
        return rightWidth;
    }

    public Layout getLayout() {
        return layout;
    }
}
