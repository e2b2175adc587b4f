/*
 * Static helpers that build or start Android intents; the private constructor stops instances.
 */
package yo.host.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core.RsSystemContext;

/**
 * Intents of the app's own screens and links.
 */
public final class HostIntents {
    private HostIntents() {
    }

    /**
     * Opens a link in the browser.
     */
    public static void openUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the view start from a context that is not an activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The app's settings screen.
     */
    public static Intent createWeatherSettingsIntent() {
        Context context = RsSystemContext.getInstance().getContext();
        // The screen is named by a string, so the class is looked up when the intent is started,
        // in the package of the system context.
        return new Intent().setClassName(context, "yo.host.ui.options.SettingsActivity");
    }
}
