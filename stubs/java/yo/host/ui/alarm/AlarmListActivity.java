package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the alarm clock's list of alarms (the alarm clock library is a stand-in that holds
 * no alarms): it closes at once.
 */
public class AlarmListActivity extends Activity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, AlarmListActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
