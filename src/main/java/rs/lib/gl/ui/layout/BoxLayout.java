/*
 * Extends the horizontal row with uniform padding on every side by shifting each placed child and
 * growing the reported size.
 */
package rs.lib.gl.ui.layout;

import engine.display.DisplayObject;
import rs.lib.gl.ui.LayoutItem;

/**
 * A row of boxes, gap apart; align as HorizontalLayout's vertical align.
 */
public class BoxLayout extends HorizontalLayout {
    private float padding;

    public void setAlign(int value) {
        setVerticalAlign(value);
    }

    /**
     * Space around the row, on every side.
     */
    public void setPadding(float value) {
        padding = value;
    }

    @Override
    public float[] arrange(LayoutItem item) {
        float[] size = super.arrange(item);
        // Zero padding returns the base result untouched.
        if (padding == 0) return size;
        // visibleChildren is called again, so each child is validated a second time before it is
        // shifted.
        for (DisplayObject child : visibleChildren(item)) {
            child.setX(child.getX() + padding);
            child.setY(child.getY() + padding);
        }
        // With padding 5, a row 100 by 20 is reported as 110 by 30.
        return new float[]{size[0] + 2 * padding, size[1] + 2 * padding};
    }
}
