package yo.alarm.lib;

/**
 * Stand-in for the alarm clock's configuration (the DeskClock-based alarms are not part of this
 * build): it keeps the activity a ringing alarm opens.
 */
public final class AlarmConfig {
    private static Class<?> mainActivity;

    private AlarmConfig() {
    }

    public static void setMainActivity(Class<?> activityClass) {
        mainActivity = activityClass;
    }

    public static Class<?> getMainActivity() {
        return mainActivity;
    }
}
