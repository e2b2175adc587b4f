/*
 * Copies its launching intent, retargets the copy at the main activity by class name, starts it
 * and finishes itself.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of the app's notification taps: hands the tap (its extras and categories, e.g. the
 * location id and time) on to the main screen and closes.
 */
public final class MainProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setClassName(this, "yo.activity.MainActivity");
        // setFlags replaces any flags the tap carried. CLEAR_TOP with SINGLE_TOP hands the intent
        // to an existing main activity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
