/*
 * Checks before launching that the package manager finds an activity for an intent, so starting it
 * does not fail for want of a handler.
 */
package app.core.android.intent;

import android.content.Context;
import android.content.Intent;

public final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Whether an activity on the device can take the intent.
     */
    public static boolean isResolvable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
