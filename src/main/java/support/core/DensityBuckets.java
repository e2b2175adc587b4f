/*
 * Maps Android density bucket indices 0 to 5 to their names and scale factors. The two arrays are
 * parallel, so index i in names matches index i in scales.
 */
package support.core;

public final class DensityBuckets {

    public static final DensityBuckets INSTANCE = new DensityBuckets();

    private static final float[] scales;
    private static final String[] names;

    private DensityBuckets() {
    }

    public final String[] getDensityNames() {
        return names;
    }

    public final float[] getDensityScales() {
        return scales;
    }

    public final float getScale(int keyOfDensityBucket) {
        // Keys outside 0 to 5 fall back to 1.0, the mdpi scale. For example, key 3 gives 2.0 and
        // key 7 gives 1.0.
        return keyOfDensityBucket >= 0 && keyOfDensityBucket <= 5 ? scales[keyOfDensityBucket] : 1.0F;
    }

    static {
        scales = new float[]{0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};
        names = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    }
}
