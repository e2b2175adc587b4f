package yo.alarm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppConfig;
import yo.alarm.lib.model.AlarmInstance;

/**
 * Stand-in for the alarm clock's state machine (the DeskClock-based alarms are not part of this
 * build): the receiver of the state-change broadcast, which moves the alarm instance it names to
 * the new state (a snooze rings again ten minutes later). It also keeps the host's listener, debug
 * switch and analytics logger.
 */
public class AlarmStateManager extends BroadcastReceiver {
    public static final String CHANGE_STATE_ACTION = "change_state";
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
    public static final long SNOOZE_MILLIS = 10 * 60 * 1000L;

    public static boolean debugEnabled;
    public static AlarmTaskListener listener;
    public static AnalyticsLogger analyticsLogger;

    public interface AnalyticsLogger {
        void logEvent(String event, String action, String label);
    }

    /**
     * The broadcast to this receiver that moves an alarm instance to a new state (4 snoozed,
     * 7 dismissed).
     */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.setAction(CHANGE_STATE_ACTION);
        intent.addCategory(tag);
        intent.putExtra("_id", instance.id);
        intent.putExtra(ALARM_STATE_EXTRA, state);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CHANGE_STATE_ACTION.equals(intent.getAction())) return;
        long id = intent.getLongExtra("_id", -1);
        AlarmInstance instance = AlarmInstance.getInstance(context.getContentResolver(), id);
        if (instance == null) {
            AppConfig.log("AlarmStateManager", "change_state: no alarm instance, id=" + id);
            return;
        }
        int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
        if (state < 0) return;
        setAlarmState(instance, state);
    }

    private static void setAlarmState(AlarmInstance instance, int state) {
        if (state == AlarmInstance.SNOOZE_STATE) {
            instance.alarmTime = System.currentTimeMillis() + SNOOZE_MILLIS;
        }
        instance.alarmState = state;
        AppConfig.log("AlarmStateManager", "setAlarmState(), " + instance);
    }
}
