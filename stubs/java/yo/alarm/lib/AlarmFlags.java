package yo.alarm.lib;

/**
 * Stand-in for the alarm clock's feature flag (the DeskClock-based alarms are not part of this
 * build): a plain switch the host sets.
 */
public final class AlarmFlags {
    public static boolean enabled;

    private AlarmFlags() {
    }
}
