package yo.alarm.lib;

/**
 * Stand-in for the alarm clock's state machine (the DeskClock-based alarms are not part of this
 * build): it only keeps the host's listener, debug switch and analytics logger.
 */
public final class AlarmStateManager {
    public static boolean debugEnabled;
    public static AlarmTaskListener listener;
    public static AnalyticsLogger analyticsLogger;

    private AlarmStateManager() {
    }

    public interface AnalyticsLogger {
        void logEvent(String event, String action, String label);
    }

    /**
     * The broadcast that moves an alarm instance to a new state (4 snoozed, 7 dismissed).
     */
    public static android.content.Intent createStateChangeIntent(android.content.Context context, String tag, yo.alarm.lib.model.AlarmInstance instance, int state) {
        android.content.Intent intent = new android.content.Intent("change_state");
        intent.setPackage(context.getPackageName());
        intent.addCategory(tag);
        intent.putExtra("_id", instance.id);
        intent.putExtra("intent.extra.alarm.state", state);
        return intent;
    }
}
