/*
 * An event whose type is always null.
 */
package app.signal;

import app.event.Event;

public class BaseEvent extends Event {
    protected BaseEvent() {
        super(null);
    }
}
