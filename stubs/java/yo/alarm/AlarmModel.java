package yo.alarm;

import app.signal.Signal;
import yo.alarm.lib.model.AlarmInstance;

/**
 * Stand-in for the alarm clock's model (the DeskClock-based alarms are not part of this build): an
 * alarm that starts ringing is dispatched on onAlarmStarted; paused while no screen shows alarms.
 */
public final class AlarmModel {
    public final Signal<AlarmInstance> onAlarmStarted = new Signal<>();
    public boolean paused = true;
}
