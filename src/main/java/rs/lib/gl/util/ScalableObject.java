/*
 * A container that keeps its own width and height and calls updateLayout after every size change.
 */
package rs.lib.gl.util;

import engine.display.DisplayContainer;

/**
 * A container that lays its content out again whenever its size is set.
 */
public abstract class ScalableObject extends DisplayContainer {
    protected float width;
    protected float height;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        // Both single-value setters go through setSize, so updateLayout runs on every call, even
        // when the value is unchanged.
        setSize(width, height);
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        setSize(width, height);
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        // The fields are set before updateLayout, so the subclass reads the new size.
        updateLayout();
    }

    protected abstract void updateLayout();
}
