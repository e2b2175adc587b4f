/*
 * Stacks the visible children in a column at x 0, with the widest child setting the width.
 */
package rs.lib.gl.ui.layout;

import java.util.ArrayList;

import engine.display.DisplayObject;
import rs.lib.gl.ui.LayoutItem;

/**
 * Children top to bottom, gap apart, at the left.
 */
public class VerticalLayout extends Layout {
    @Override
    public float[] arrange(LayoutItem item) {
        ArrayList<DisplayObject> children = visibleChildren(item);
        float width = 0;
        for (DisplayObject child : children) width = Math.max(width, width(child));
        float y = 0;
        for (DisplayObject child : children) {
            child.setX(0);
            child.setY(y);
            y += height(child) + gap;
        }
        // The trailing gap is removed: children 20 and 30 high with gap 5 give 55, and no children
        // give 0 by 0.
        return new float[]{width, children.isEmpty() ? 0 : y - gap};
    }
}
