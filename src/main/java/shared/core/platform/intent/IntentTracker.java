/*
 * Writes one log line under the "IntentTracker" tag, made of the context's simple class name,
 * "started" and the intent's text form.
 */
package shared.core.platform.intent;

import android.content.Context;
import android.content.Intent;

import app.core.AppConfig;

/**
 * Notes in the log each intent the app starts outside itself.
 */
public final class IntentTracker {
    private IntentTracker() {
    }

    public static void track(Context context, Intent intent) {
        AppConfig.log("IntentTracker", context.getClass().getSimpleName() + " started " + intent);
    }
}
