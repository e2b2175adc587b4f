/*
 * Turns an alarm broadcast into a CheckAlarmTask, which the host runs only after its pending work
 * has finished.
 */
package yo.notification.temperatureleap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.host.Host;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Host.getInstance().runAfterWorkFinished(new CheckAlarmTask());
    }
}
