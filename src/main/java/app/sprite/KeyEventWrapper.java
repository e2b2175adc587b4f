/*
 * Wraps an Android KeyEvent and the time it came with as an Event of type "key".
 */
package app.sprite;

import android.view.KeyEvent;

import app.event.Event;

/**
 * An Android key event as the stage hands it to its listeners; a listener that uses it sets
 * consumed.
 */
public class KeyEventWrapper extends Event {
    public final KeyEvent keyEvent;
    public final long time;
    /**
     * Starts false, and this class never sets it.
     */
    public boolean consumed;

    public KeyEventWrapper(KeyEvent keyEvent, long time) {
        super("key");
        this.keyEvent = keyEvent;
        this.time = time;
    }

    public final KeyEvent getKeyEvent() {
        return keyEvent;
    }
}
