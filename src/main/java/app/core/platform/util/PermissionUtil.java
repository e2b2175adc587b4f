/*
 * Static checks made before asking for runtime permissions or using location. They tell whether a
 * permission is granted, whether the platform asks at run time at all, and whether location
 * providers exist and are switched on.
 */
package app.core.platform.util;

import android.os.Build;
import android.location.LocationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Permissions are asked at run time (Android 6 and later).
     */
    public static final boolean needsRuntimePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Some location provider (GPS or network) is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null manager counts as off. Only the GPS and network providers are consulted, and
        // either one being on is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The device has a location provider at all.
     */
    public static boolean hasLocationProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Counts every provider the manager lists, so this can be true while isLocationEnabled is
        // false.
        return manager != null && !manager.getAllProviders().isEmpty();
    }
}
