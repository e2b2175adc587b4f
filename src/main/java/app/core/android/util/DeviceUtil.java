/*
 * Stateless helpers over Android system services and intents: location provider state, permission
 * rationale, app settings, screen size and speech recognition. Each answer is read fresh from the
 * context on every call.
 */
package app.core.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;

/**
 * The device's location service, screen, speech recognizer and the permission prompts.
 */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    /**
     * Whether a location provider (GPS or network) is on.
     */
    public static boolean isLocationAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as unavailable. Either provider being on is enough, so
        // a device with only network location still passes.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Opens the system's location settings.
     */
    public static void promptLocationServices(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        // True when the user denied the permission before without asking never to be asked again,
        // so a reason can be shown before asking once more.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static Intent createAppSettingsIntent(Context context) {
        return IntentUtils.createSettingsIntent();
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taken from the context's resources, so width and height follow the current orientation
        // and swap when it changes.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static Intent createSpeechIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model suits open dictation, such as search text, rather than short command
        // phrases.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    public static boolean isVoiceAvailable(Context context) {
        // Queries the same intent that createSpeechIntent builds for launching, so true means a
        // recognizer will be found. MATCH_DEFAULT_ONLY counts only activities that accept implicit
        // intents.
        return !context.getPackageManager().queryIntentActivities(createSpeechIntent(), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
