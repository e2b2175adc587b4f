/*
 * Traces colors through ColorMatrix float arrays. The single array v is changed step by step, so
 * each assertion sees every operation before it.
 */
package app.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorMatrixTest {
    private final ColorMatrix matrix = ColorMatrix.INSTANCE;

    @Test
    public void transformsColors() {
        float[] v = matrix.newIdentity();
        assertEquals(0x336699, matrix.mapColor(0x336699, v));

        matrix.setColorize(v, 0xFF0000, 0.25f);
        // 128 * 0.75 + 0.25 * 255 = 159.75
        assertEquals(160, (matrix.mapColor(0x800000, v) >> 16) & 0xff);

        // Resetting to identity first keeps the colorize step from leaking into the multiplier
        // case.
        matrix.setIdentity(v, 1);
        matrix.setMultiplier(v, 0xFF8000, 1);
        assertEquals(0xFF8000, matrix.mapColor(0xFFFFFF, v));

        // Offsets add up past 255 and are clamped.
        ColorMatrix.setColorOffset(v, 0xFFFFFF);
        // With multiplier FF8000, white becomes FF, 80 and 00 per channel; adding FF gives 1FE,
        // 17F and FF, each clamped to FF.
        assertEquals(0xFFFFFF, matrix.mapColor(0xFFFFFF, v));

        float[] half = ColorMatrix.scale(matrix.newIdentity(), 0.5f, true, null);
        // Each matrix halves the channels, so their product quarters them: 0x80 * 0.25 = 0x20 in
        // each channel.
        float[] product = ColorMatrix.multiply(half, half);
        assertEquals(0x202020, matrix.mapColor(0x808080, product));
    }
}
