/*
 * A control that hands the placing of its children to a Layout and takes the size that layout
 * returns.
 */
package rs.lib.gl.ui;

import rs.lib.gl.ui.layout.Layout;

/**
 * A control whose children its layout places; its size is what they take.
 */
public class LayoutItem extends UiControl {
    private final Layout layout;
    private boolean fitToParent;

    public LayoutItem(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    public boolean isFitToParent() {
        return fitToParent;
    }

    public void setFitToParent(boolean value) {
        fitToParent = value;
    }

    @Override
    protected void doLayout() {
        // arrange places the visible children and returns {width, height}, which becomes this
        // item's own size, so an item with no visible children is only as large as the layout's
        // paddings.
        float[] size = layout.arrange(this);
        setSizeInternal(size[0], size[1], false);
    }
}
