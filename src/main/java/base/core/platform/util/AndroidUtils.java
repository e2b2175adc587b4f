/*
 * Answers device and package questions through Android system services, the package manager and
 * the app's system context; each method reads the state again on every call.
 */
package base.core.platform.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import app.core.RsSystemContext;

/**
 * Facts about the device and the app's package.
 */
public final class AndroidUtils {
    /**
     * The system's job scheduler, which background jobs run on, exists from API 21.
     */
    public static final boolean jobSchedulerSupported = Build.VERSION.SDK_INT >= 21;

    private AndroidUtils() {
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as screen off; isInteractive reports whether the device
        // is ready for user interaction.
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * The app's version code, -1 when the package can not be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 ask for no extra package details; only the version code is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isOnline() {
        return RsSystemContext.getInstance().isNetworkAvailable();
    }

    public static boolean canResolve(Context context, android.content.Intent intent) {
        // An intent that no activity can handle resolves to null, so callers can check before
        // startActivity to avoid ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A package that is not installed makes the lookup throw NameNotFoundException, which
            // becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTv() {
        return app.core.DeviceFlags.isTv;
    }
}
