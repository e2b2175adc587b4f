/*
 * An event named "end" that carries the tween which finished or was cancelled.
 */
package app.core.tween;

import app.event.Event;

public class TweenEvent extends Event {
    public final Tween tween;

    public TweenEvent(Tween tween) {
        super("end");
        this.tween = tween;
    }
}
