package yo.alarm.lib;

/**
 * Stand-in for the alarm clock's sound setting (the DeskClock-based alarms are not part of this
 * build): alarms ring with sound.
 */
public final class AlarmSupport {
    private AlarmSupport() {
    }

    public static boolean isMuted() {
        return false;
    }
}
