/*
 * Builds intents for system screens: a single-image content picker and the app's own details page
 * in Settings.
 */
package app.core.android.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.core.RsSystemContext;

/**
 * Intents of the system's screens.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * The gallery's picker of one image.
     */
    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * The app's page in the system settings (where its permissions are granted).
     */
    public static Intent createSettingsIntent() {
        // The package name comes from RsSystemContext, so no caller context is needed. The details
        // screen takes it as a uri with the package scheme.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", RsSystemContext.getInstance().getContext().getPackageName(), null));
    }
}
