/*
 * A one-method callback through which a screen opened for a result hands back its result Intent.
 */
package app.core.android;

import android.content.Intent;

/**
 * The result data of a screen opened for a result (null when it gave none).
 */
public interface IntentCallback {
    void onResult(Intent data);
}
