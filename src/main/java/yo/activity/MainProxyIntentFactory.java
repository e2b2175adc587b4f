/*
 * Builds intents aimed at MainProxyActivity; the alarm variant adds the location id, date and
 * time-of-day strings as extras.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

public class MainProxyIntentFactory {

    public static Intent createAlarmIntent(Context context, String locationId, String date, String timeOfDay) {
        Intent intent = createProxyIntent(context);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", timeOfDay);
        return intent;
    }

    public static Intent createProxyIntent(Context context) {
        Intent intent = new Intent(context, MainProxyActivity.class);
        // SINGLE_TOP with CLEAR_TOP delivers the intent to a running instance through onNewIntent
        // and closes any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

}
