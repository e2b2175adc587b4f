/*
 * An event of a given type that carries one arbitrary payload object.
 */
package app.signal;

import app.event.Event;

public class DataEvent extends Event {
    public Object data;

    public DataEvent(String type, Object data) {
        super(type);

        this.data = data;
    }
}
