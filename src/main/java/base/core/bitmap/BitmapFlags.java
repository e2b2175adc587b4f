/*
 * One static flag, false until something sets it, for the bitmap code to check.
 */
package base.core.bitmap;

/**
 * Switch of the bitmap code, turned on by the host once the image cache is initialised.
 */
public final class BitmapFlags {
    public static boolean enabled;

    private BitmapFlags() {
    }
}
