/*
 * Lays the visible children of a LayoutItem out in a single row. A first pass finds the tallest
 * child, which sets the row height. A second pass places each child at the running x and sets its
 * y from the row height and the chosen alignment.
 */
package rs.lib.gl.ui.layout;

import java.util.ArrayList;

import engine.display.DisplayObject;
import rs.lib.gl.ui.LayoutItem;

/**
 * Children left to right, gap apart, between the left and right padding; vertical align 0 top,
 * 1 bottom, 2 centre.
 */
public class HorizontalLayout extends Layout {
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_BOTTOM = 1;
    public static final int ALIGN_CENTER = 2;
    private int verticalAlign = ALIGN_TOP;
    private float paddingLeft = 0;
    private float paddingRight = 0;

    public void setVerticalAlign(int value) {
        verticalAlign = value;
    }

    public void setPaddingLeft(float value) {
        paddingLeft = value;
    }

    public void setPaddingRight(float value) {
        paddingRight = value;
    }

    @Override
    public float[] arrange(LayoutItem item) {
        ArrayList<DisplayObject> children = visibleChildren(item);
        float height = 0;
        for (DisplayObject child : children) height = Math.max(height, height(child));
        float x = paddingLeft;
        for (DisplayObject child : children) {
            // Free space beside a shorter child: a child 10 high in a row 30 high has 20, giving y
            // 0, 20 or 10 for top, bottom and centre.
            float free = height - height(child);
            child.setX(x);
            child.setY(verticalAlign == ALIGN_CENTER ? free / 2 : verticalAlign == ALIGN_BOTTOM ? free : 0);
            x += width(child) + gap;
        }
        // The gap after the last child is taken back: two children 40 and 60 wide with gap 8 and
        // no padding end at x 116, giving width 108. An empty row is paddingLeft plus paddingRight
        // wide and 0 high.
        return new float[]{(children.isEmpty() ? x : x - gap) + paddingRight, height};
    }
}
