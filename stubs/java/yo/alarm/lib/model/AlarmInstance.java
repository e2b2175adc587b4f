package yo.alarm.lib.model;

/**
 * Stand-in for one ringing of an alarm (the DeskClock-based alarms are not part of this build):
 * its id.
 */
public final class AlarmInstance {
    public final long id;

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
}
