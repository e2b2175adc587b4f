package app.color;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/*
 * A color matrix is stored as an 8-element array: four multipliers (r, g, b, a)
 * followed by four offsets (r, g, b, a).
 *
 * Offsets are kept in the 0..1 range; when the matrix is applied to a color, each
 * channel is multiplied by its multiplier and the offset scaled by 255 is added.
 */
public final class ColorMatrix {
    public static final ColorMatrix INSTANCE = new ColorMatrix();

    private ColorMatrix() {}

    /**
     * Multipliers become 1, the alpha multiplier becomes alpha and all offsets become 0, so
     * mapColor returns each channel unchanged apart from rounding.
     */
    public final void setIdentity(/* NotNull(@Size(8L)) */ float[] v, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 1.0f;
        v[1] = 1.0f;
        v[2] = 1.0f;
        v[3] = alpha;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    /**
     * Only the four multipliers are written; offsets v[4..7] keep their values. Example: 0xFF8000
     * gives 1.0, about 0.502 and 0.0.
     */
    public static void setMultiplier(float[] v, int color) {
        setMultiplier(v, color, 1.0f);
    }

    public static void setMultiplier(/* NotNull(@Size(8L)) */ float[] v, int color, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((color >> 16) & 0xff) / 255.0f;
        v[1] = ((color >> 8) & 0xff) / 255.0f;
        v[2] = (color & 0xff) / 255.0f;
        v[3] = alpha;
    }

    /**
     * Set in parameters a 8-elements array[4x2] to apply a colorization effect.
     */
    public static void setColorize(/* NotNull(@Size(8)) */ float[] v, int color, float amount) {
        Intrinsics.checkParameterIsNotNull(v, "v");

        // The clamp keeps amount in 0..1. At 0 colors pass unchanged, and at 1 every pixel becomes
        // color.
        float coeff = Math.max(0.0f, Math.min(1.0f, amount));

        float r = ((color >> 16) & 0xff) / 255.0f;
        float g = ((color >> 8) & 0xff) / 255.0f;
        float b = (color & 0xff) / 255.0f;

        float coeff2 = 1 - coeff;

        // Each channel becomes x*(1-coeff) + channel*coeff*255. Example: amount 0.25 with red 255
        // maps a red of 128 to 128*0.75 + 0.25*255 = 159.75.
        v[0] = coeff2;
        v[1] = coeff2;
        v[2] = coeff2;
        v[3] = 1.0f;
        v[4] = r * coeff;
        v[5] = g * coeff;
        v[6] = b * coeff;
        v[7] = 0.0f;
    }

    /**
     * Set in parameters a 8-elements array[4x2] to apply a blend effect.
     */
    public static final void setColorBlend(/* NotNull(@Size(8)) */ float[] v, int srcColor, int dstColor, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");

        // The & 0xff keeps the top byte unsigned even when dstColor is negative as an int.
        float dstAlpha = ((dstColor >> 24) & 0xff) / 255.0f;
        // Source channels are weighted by (1 - dstAlpha) and destination channels by dstAlpha.
        // Example: dstColor 0x80FFFFFF gives dstAlpha about 0.502, so a source red of 255 gives
        // v[0] about 0.498 and v[4..6] about 0.502.
        float srcMul = (1 - dstAlpha) / 255.0f;

        v[0] = ((srcColor >> 16) & 0xff) * srcMul;
        v[1] = ((srcColor >> 8) & 0xff) * srcMul;
        v[2] = (srcColor & 0xff) * srcMul;
        v[3] = alpha;

        srcMul = dstAlpha / 255.0f;

        v[4] = ((dstColor >> 16) & 0xff) * srcMul;
        v[5] = ((dstColor >> 8) & 0xff) * srcMul;
        v[6] = (dstColor & 0xff) * srcMul;
        v[7] = 0.0f;
    }

    /**
     * Applies the defaults of setColorBlend: white destination color and alpha 1.
     */
    public static /* synthetic */ void setColorBlend(float[] v, int srcColor, int dstColor, float alpha, int i, Object obj) {
        // Bit 4 defaults dstColor to 0xFFFFFF. Its alpha byte is 0, so dstAlpha is 0 and all
        // offsets are 0. Bit 8 defaults alpha to 1.
        setColorBlend(v, srcColor, (i & 4) != 0 ? 0xFFFFFF : dstColor, (i & 8) != 0 ? 1.0f : alpha);
    }

    public static final void setColorBlend(float[] v, int srcColor, int dstColor) {
        // Mask 8 defaults only alpha; dstColor is passed through.
        setColorBlend(v, srcColor, dstColor, 0.0f, 8, null);
    }

    /**
     * Sets the RGB channel of a color matrix to a color
     */
    public final void setRgb(/* NotNull(@Size(8)) */ float[] v, int color) {
        // Only v[0..2] change; the alpha multiplier and the offsets keep their values.
        Intrinsics.checkParameterIsNotNull(v, "v");

        v[0] = ((color >> 16) & 0xff) / 255.0f;
        v[1] = ((color >> 8) & 0xff) / 255.0f;
        v[2] = (color & 0xff) / 255.0f;
    }

    /**
     * Sets in parameters a 8-elements array[4x2] from a scale operation.
     */
    public static final void setColorScale(/* NotNull(@Size(8)) */ float[] v, int color, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");

        v[0] = ((color >> 16) & 0xff) / 255.0f;
        v[1] = ((color >> 8) & 0xff) / 255.0f;
        v[2] = (color & 0xff) / 255.0f;
        v[3] = alpha;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    /**
     * Applies the default alpha of 1 to setColorScale.
     */
    public static /* synthetic */ void setColorScale(float[] v, int color, float alpha, int i, Object obj) {
        setColorScale(v, color, (i & 4) != 0 ? 1.0f : alpha);
    }

    public static final void setColorScale(float[] v, int color) {
        setColorScale(v, color, 0.0f, 4, null);
    }

    /**
     * Sets in parameters a 8-elements array[4x2] from a offset operation.
     */
    public static final void setColorOffset(/* NotNull(@Size(8)) */ float[] v, int color, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");

        // With zero multipliers the input RGB has no effect, and mapColor yields this color for
        // every input.
        v[0] = 0.0f;
        v[1] = 0.0f;
        v[2] = 0.0f;
        v[3] = alpha;
        v[4] = ((color >> 16) & 0xff) / 255.0f;
        v[5] = ((color >> 8) & 0xff) / 255.0f;
        v[6] = (color & 0xff) / 255.0f;
        v[7] = 0.0f;
    }

    /**
     * Applies the default alpha of 1 to setColorOffset.
     */
    public static /* synthetic */ void setColorOffset(float[] v, int color, float alpha, int i, Object obj) {
        setColorOffset(v, color, (i & 4) != 0 ? 1.0f : alpha);
    }

    public static final void setColorOffset(float[] v, int color) {
        setColorOffset(v, color, 0.0f, 4, null);
    }

    public static void setColorize(float[] v, int color) {
        setColorize(v, color, 1.0f);
    }

    /**
     * Returns a new identity matrix.
     */
    public static float[] newIdentity() {
        return new float[] { 1.0f,  1.0f,  1.0f,  1.0f,
                             0.0f,  0.0f,  0.0f,  0.0f };
    }

    /**
     * Concatenates v with other into r. If r is null, the result is written into v.
     * If one of the two matrices is null, the other one is returned unchanged.
     */
    public static /* synthetic */ float[] multiply(float[] v, float[] other, float[] concat, int i, Object obj) {
        // Bit 4 defaults concat to null, so the result is written into v.
        if ((i & 4) != 0) {
            concat = null;
        }
        return multiply(v, other, concat);
    }

    public static final float[] multiply(float[] v, float[] other, float[] r) {
        // A null input returns the other array itself rather than a copy, and r is not written.
        // Both null gives null.
        if (other == null) {
            return v;
        }
        if (v == null) {
            return other;
        }
        if (r == null) {
            r = v;
        }

        // The result applies v first, then other: (x*v0 + v4)*o0 + o4 = x*(v0*o0) + (v4*o0 + o4).
        // r may be v, because no entry of v is read after being overwritten.
        r[0] = v[0] * other[0];
        r[1] = v[1] * other[1];
        r[2] = v[2] * other[2];
        r[3] = v[3] * other[3];
        r[4] = (v[4] * other[0]) + other[4];
        r[5] = (v[5] * other[1]) + other[5];
        r[6] = (v[6] * other[2]) + other[6];
        r[7] = (v[7] * other[3]) + other[7];

        return r;
    }

    public static final float[] multiply(float[] v, float[] other) {
        return multiply(v, other, null, 4, null);
    }

    public final int mapColor(int color, float[] ctv) {
        Intrinsics.checkParameterIsNotNull(ctv, "ctv");

        // Each channel is channel*multiplier + offset*255, rounded half-to-even by Math.rint
        // before the helper calls. The alpha byte of color and ctv[3], ctv[7] are not used.
        int r = RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint((((color >> 16) & 0xff) * ctv[0]) + (ctv[4] * 255))), 255);
        int g = RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint((((color >> 8) & 0xff) * ctv[1]) + (ctv[5] * 255))), 255);
        int b = RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint(((color & 0xff) * ctv[2]) + (ctv[6] * 255))), 255);

        // No alpha byte is added when the channels are recombined.
        return ((r << 16) + (g << 8)) + b;
    }

    /**
     * Modifies the matrix with a scale operation.
     */
    public static /* synthetic */ float[] scale(float[] v, float scale, boolean color, float[] result, int i, Object obj) {
        // Bit 4 defaults color to false and bit 8 defaults result to null, so the scale happens in
        // place.
        if ((i & 4) != 0) {
            color = false;
        }
        if ((i & 8) != 0) {
            result = null;
        }
        return scale(v, scale, color, result);
    }

    public static final float[] scale(float[] vSource, float scale, boolean color, float[] r) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");

        if (r == null) {
            r = vSource;
        }

        // With color false only alpha changes; RGB multipliers and offsets keep their values.
        float scaleColor = color ? scale : 1.0f;

        r[0] = vSource[0] * scaleColor;
        r[1] = vSource[1] * scaleColor;
        r[2] = vSource[2] * scaleColor;
        // The alpha multiplier is replaced by scale, while the alpha offset is multiplied by it.
        r[3] = scale;
        r[4] = vSource[4] * scaleColor;
        r[5] = vSource[5] * scaleColor;
        r[6] = vSource[6] * scaleColor;
        r[7] = vSource[7] * scale;

        return r;
    }

    public static final float[] scale(float[] v, float scale) {
        // Mask 12 is 4|8: alpha only, written in place.
        return scale(v, scale, false, null, 12, null);
    }

    /**
     * Copies a matrix into r, or into a new matrix if r is null.
     */
    public static float[] copy(float[] vSource, float[] r) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");

        // newIdentity only supplies a fresh 8-element array; its values are overwritten right
        // away.
        if (r == null) {
            r = newIdentity();
        }

        r[0] = vSource[0];
        r[1] = vSource[1];
        r[2] = vSource[2];
        r[3] = vSource[3];
        r[4] = vSource[4];
        r[5] = vSource[5];
        r[6] = vSource[6];
        r[7] = vSource[7];

        return r;
    }
}
