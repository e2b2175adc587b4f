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
}
