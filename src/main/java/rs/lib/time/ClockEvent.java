/*
 * An immutable pair of a fractional local hour and an event name.
 */
package rs.lib.time;

/**
 * A named event of a Clock at an hour of the local day (7.5 is 07:30).
 */
public class ClockEvent {
    public final float hour;
    public final String name;

    public ClockEvent(float hour, String name) {
        this.hour = hour;
        this.name = name;
    }
}
