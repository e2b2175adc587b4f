/*
 * Tells a permission the user can no longer be prompted for from one that has simply not been
 * asked yet. The system's rationale flag is also false before the first request, so markAsked must
 * be called with every request. The stored flag for each permission is what separates the two
 * cases.
 */
package app.core.platform.util;

import android.app.Activity;
import android.content.Intent;

import app.core.android.util.IntentUtils;
import yo.host.settings.HostPreferences;

/**
 * A permission the user refused for good: asked before, not granted, and the system no longer
 * shows its request (only the app's settings page can grant it).
 */
public final class PermissionSettings {
    private PermissionSettings() {
    }

    public static void markAsked(String[] permissions) {
        for (String permission : permissions) {
            HostPreferences.setBoolean("permission_asked_" + permission, true);
        }
    }

    public static boolean isBlocked(Activity activity, String permission) {
        return HostPreferences.getBoolean("permission_asked_" + permission, false)
                && !PermissionUtil.hasPermission(activity, permission)
                && !activity.shouldShowRequestPermissionRationale(permission);
    }

    public static Intent createIntent(Activity activity) {
        return IntentUtils.createSettingsIntent();
    }
}
