/*
 * Base of the layouts. It holds the gap and provides helpers that collect and validate visible
 * children and read their displayed size through DisplayUtil.
 */
package rs.lib.gl.ui.layout;

import java.util.ArrayList;

import engine.display.DisplayObject;
import rs.lib.gl.ui.LayoutItem;
import rs.lib.gl.util.DisplayUtil;

/**
 * Places the visible children of a LayoutItem; arrange returns the size they take.
 */
public abstract class Layout {
    protected float gap = 0;

    public void setGap(float value) {
        gap = value;
    }

    /**
     * Validates the visible children and places them. Returns {width, height} of the content.
     */
    public abstract float[] arrange(LayoutItem item);

    protected static ArrayList<DisplayObject> visibleChildren(LayoutItem item) {
        ArrayList<DisplayObject> result = new ArrayList<>();
        for (DisplayObject child : item.getChildren()) {
            // Hidden children are skipped entirely: they are not validated, not placed and not
            // counted in the size.
            if (!child.isVisible()) continue;
            // Validated before measuring, so the widths and heights the subclasses read reflect
            // the child's current layout.
            DisplayUtil.INSTANCE.validate2(child);
            result.add(child);
        }
        return result;
    }

    protected static float width(DisplayObject dob) {
        // All layouts measure children through these two helpers, so they agree on a child's size.
        return DisplayUtil.INSTANCE.getDisplayWidth(dob);
    }

    protected static float height(DisplayObject dob) {
        return DisplayUtil.INSTANCE.getDisplayHeight(dob);
    }
}
