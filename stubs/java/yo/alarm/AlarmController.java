package yo.alarm;

/**
 * Stand-in for the alarm clock's controller (the DeskClock-based alarms are not part of this
 * build): the host creates one at load, and it keeps no alarms.
 */
public final class AlarmController {
}
