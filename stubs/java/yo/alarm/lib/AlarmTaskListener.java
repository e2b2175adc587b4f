package yo.alarm.lib;

/**
 * Stand-in for the alarm clock's hook into the host (the DeskClock-based alarms are not part of
 * this build): an alarm entry point hands it the work to run once the host has loaded.
 */
public interface AlarmTaskListener {
    void onEvent(support.core.Task2 callback);
}
