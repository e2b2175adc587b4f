/*
 * Holds static facts about the device that initialize fills from the context's UI mode, display
 * density, screen configuration and activity manager; other code then reads the fields directly.
 * Until initialize runs, the defaults describe a phone at scale 1 with the up arrow shown. The
 * screen size getters and detectDpiId read display metrics fresh on each call instead of storing
 * them.
 */
package app.core;

import support.core.DensityBuckets;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

/**
 * What kind of device the app runs on, read once at start.
 */
public final class DeviceFlags {
    public static boolean isTv;
    /**
     * The smallest screen side is 600 dp or more.
     */
    public static boolean isTablet;
    /**
     * The app runs on a Firebase Test Lab device, where notifications are not started.
     */
    public static boolean isTestDevice;
    /**
     * Debug behaviour for a test device; off in the app.
     */
    public static boolean enabled;
    /**
     * Pixels per density-independent pixel.
     */
    public static float dpiScale = 1;
    /**
     * Screens show the action bar's up arrow (not on a TV, which has a back key).
     */
    public static boolean showHomeAsUp = true;
    /**
     * The app is driven with a remote's keys (a TV).
     */
    public static boolean keyNavigation;
    /**
     * Neither a TV nor a tablet.
     */
    public static boolean isPhone = true;
    /**
     * The smallest screen side is 720 dp or more.
     */
    public static boolean isLargeScreen;
    /**
     * The HUD slides only where the stage enables sliding.
     */
    public static boolean slideRestricted;

    private DeviceFlags() {
    }

    public static void initialize(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as "not a TV" instead of failing.
        isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // Density is the pixels-per-dp factor: at 2.0, 10 dp becomes 20 px.
        dpiScale = context.getResources().getDisplayMetrics().density;
        showHomeAsUp = !isTv;
        keyNavigation = isTv;
        // smallestScreenWidthDp is the shorter side whatever the rotation, so the flags do not
        // flip when the device turns. A 650 dp side makes a tablet; 720 dp also sets
        // isLargeScreen.
        isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        isLargeScreen = context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
        // A TV is never a phone, even with a small smallest width, and a tablet is not one either.
        isPhone = !isTv && !isTablet;
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        isLowRam = activityManager != null && activityManager.isLowRamDevice();
        // "true".equals gives false when the setting is absent (null) instead of throwing.
        isTestDevice = "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    /**
     * True until the main screen's view is first created.
     */
    public static boolean isStartup = true;

    /**
     * A low-memory device: the location search panel closes on any tap outside.
     */
    public static boolean isLowRam;

    /**
     * A demo device in a shop: no ads or tutorials.
     */
    public static boolean isDemo;
    /**
     * The density bucket of the screen (support.core.DensityBuckets: 0 ldpi to 5 xxxhdpi).
     */
    public static int dpiId = 1;

    /**
     * The screen's size in pixels.
     */
    public static int getScreenWidth() {
        // Resources.getSystem gives the whole display's metrics, not those of a particular
        // activity's configuration.
        return android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The smallest bucket whose scale reaches the screen's density, xxxhdpi above all.
     */
    public static int detectDpiId(Context context) {
        // The loop expects getDensityScales in ascending order. A density between two entries
        // takes the larger entry's index, and one above the last entry returns the last index.
        float density = context.getResources().getDisplayMetrics().density;
        float[] scales = DensityBuckets.INSTANCE.getDensityScales();
        for (int i = 0; i < scales.length; i++) {
            if (density <= scales[i]) return i;
        }
        return scales.length - 1;
    }
}
