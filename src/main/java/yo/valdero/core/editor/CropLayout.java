/*
 * Holds the crop preview's size, border width and bottom inset, set once in the constructor and
 * only read through getters.
 */
package yo.valdero.core.editor;

import engine.display.Point2;

/**
 * The crop preview's geometry: the view's size, the shaded border around the crop area and the
 * inset below it.
 */
public class CropLayout {
    /**
     * The Point2 is kept by reference, not copied.
     */
    private final Point2 size;
    private final int borderSize;
    private final int bottomInset;

    public CropLayout(Point2 size, int borderSize, int bottomInset) {
        this.size = size;
        this.borderSize = borderSize;
        this.bottomInset = bottomInset;
    }

    public Point2 getSize() {
        return size;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public int getBottomInset() {
        return bottomInset;
    }
}
