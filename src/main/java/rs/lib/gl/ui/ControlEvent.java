/*
 * An event of type "control" carrying the control it concerns.
 */
package rs.lib.gl.ui;

import app.event.Event;

public class ControlEvent extends Event {
    public final UiControl control;

    public ControlEvent(UiControl control) {
        super("control");
        this.control = control;
    }
}
