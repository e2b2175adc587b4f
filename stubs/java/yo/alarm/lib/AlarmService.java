package yo.alarm.lib;

/**
 * Stand-in for the alarm clock's ringing service (the DeskClock-based alarms are not part of this
 * build): it only keeps the host's listener and debug switch.
 */
public final class AlarmService {
    public static boolean debugEnabled;
    public static AlarmTaskListener listener;

    private AlarmService() {
    }
}
