/*
 * Returns a new array on each call, so callers may change it; it holds fine location first, then
 * coarse.
 */
package yo.host;

import android.Manifest;

/**
 * The runtime permissions the app asks for.
 */
public final class HostPermissions {
    private HostPermissions() {
    }

    /**
     * What the location auto-detection asks for: fine location (which brings coarse with it).
     */
    public static String[] getLocationPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
