package yo.alarm.lib.model;

/**
 * Stand-in for one ringing of an alarm (the DeskClock-based alarms are not part of this build):
 * its id, its state (the DeskClock states below) and the time it rings at. The instances are kept
 * in memory by id, as the library's provider keeps them in its database.
 */
public final class AlarmInstance {
    public static final int SILENT_STATE = 0;
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int DISMISSED_STATE = 7;

    public final long id;
    public int alarmState = SILENT_STATE;
    /**
     * When the instance rings, in milliseconds since the epoch; a snooze moves it on.
     */
    public long alarmTime;

    public AlarmInstance(long id) {
        this.id = id;
    }

    private static final java.util.Map<Long, AlarmInstance> instances = new java.util.HashMap<>();

    /**
     * The instance kept under the id, null when there is none.
     */
    public static synchronized AlarmInstance getInstance(android.content.ContentResolver resolver, long id) {
        return instances.get(id);
    }

    public static synchronized void addInstance(AlarmInstance instance) {
        instances.put(instance.id, instance);
    }

    @Override
    public String toString() {
        return "AlarmInstance{id=" + id + ", alarmState=" + alarmState + ", alarmTime=" + alarmTime + "}";
    }
}
