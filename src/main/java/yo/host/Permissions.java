/*
 * Holds the same two location permissions as HostPermissions, written as raw permission strings;
 * each call returns a new array.
 */
package yo.host;

/**
 * The permissions the app asks for its own jobs.
 */
public final class Permissions {
    private Permissions() {
    }

    /**
     * The current location: the precise one and the approximate one.
     */
    public static String[] getLocationPermissions() {
        return new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    }
}
