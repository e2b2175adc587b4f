/*
 * Event carrying a type string; OPEN_ALARM_CLOCK is its predefined type.
 */
package yo.lib.gl.stage.landscape;

import app.event.Event;

public class LandscapeHostEvent extends Event {
    public static final String OPEN_ALARM_CLOCK = "openAlarmClock";

    public LandscapeHostEvent(String type) {
        super(type);
    }
}
