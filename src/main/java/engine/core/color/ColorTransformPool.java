/*
 * Each obtain() creates a new transform whose array starts as the identity; nothing is kept or
 * reused between calls.
 */
package engine.core.color;

import app.color.ColorMatrix;

/**
 * Hands out colour transforms (identity, 8 values: RGBA multipliers, then offsets).
 */
public class ColorTransformPool {
    public static final ColorTransformPool instance = new ColorTransformPool();

    public static class ColorTransform {
        private final float[] values = ColorMatrix.newIdentity();

        /**
         * The array itself is returned, so writing into it changes the transform.
         */
        public float[] getValues() {
            return values;
        }
    }

    public ColorTransform obtain() {
        return new ColorTransform();
    }
}
