/*
 * Wraps the system alarm service so a wake-up alarm can be set in one call, falling back to an
 * inexact one where exact alarms are not allowed.
 */
package rs.core.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class AlarmHelper {
    private AlarmHelper() {
    }

    /**
     * Sets a wake-up alarm at time (GMT ms); exact where the system lets the app, otherwise as
     * close as the system allows.
     */
    public static void scheduleExact(Context context, long time, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms need the app's permission. Without it the inexact call is used,
        // which still wakes the device and fires in idle mode but may be deferred by the system.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }
}
