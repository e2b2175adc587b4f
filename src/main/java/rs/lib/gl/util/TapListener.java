/*
 * Recognises taps on one container by following a touch from its start to its end. The start
 * records the position and sets down. The end, only while down is set, compares the movement on
 * each axis with TAP_DISTANCE and calls the callback when both are under it.
 */
package rs.lib.gl.util;

import app.event.Event;
import app.event.Listener;
import app.sprite.MotionEventWrapper;
import engine.display.DisplayContainer;

/**
 * Calls back when a container is tapped: a touch that begins on it and ends within
 * TAP_DISTANCE of where it began. It listens to one container at a time; add, start and attach
 * are the same call, and so are remove, stop and detach, except that start also turns the
 * container's touches on and stop turns them off.
 */
public class TapListener {
    public static final float TAP_DISTANCE = 20;

    public interface Callback {
        void handle(MotionEventWrapper e);
    }

    public interface OnTap extends Callback {
    }

    public interface Handler extends Callback {
    }

    private DisplayContainer target;
    private Callback callback;
    /**
     * Keeps an end whose start was not seen, such as one right after add or remove, from counting
     * as a tap.
     */
    private boolean down;
    private float downX;
    private float downY;

    private final Listener<Event> onMotion = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            MotionEventWrapper e = (MotionEventWrapper) event;
            if (e.isBegan()) {
                down = true;
                downX = e.getX();
                downY = e.getY();
            } else if (e.isEnded() && down) {
                down = false;
                // Each axis is checked on its own, so a move of 15 in x and 15 in y still counts
                // even though its straight-line length is about 21; a move of 20 on either axis
                // does not.
                if (Math.abs(e.getX() - downX) < TAP_DISTANCE && Math.abs(e.getY() - downY) < TAP_DISTANCE) {
                    callback.handle(e);
                }
            }
        }
    };

    public void add(DisplayContainer target, Callback callback) {
        // Listening to a new container first drops the old one, so only one container and one
        // callback are active.
        remove();
        this.target = target;
        this.callback = callback;
        target.onMotion.add(onMotion);
    }

    public void remove() {
        if (target == null) return;
        target.onMotion.remove(onMotion);
        target = null;
        callback = null;
        // Resetting down keeps a start seen before remove from pairing with a later end.
        down = false;
    }

    public void start(DisplayContainer target, Callback callback) {
        add(target, callback);
        target.setInteractive(true);
    }

    public void stop() {
        // Interactivity is turned off before remove clears target.
        if (target != null) target.setInteractive(false);
        remove();
    }

    public void attach(DisplayContainer target, Callback callback) {
        add(target, callback);
    }

    public void detach() {
        remove();
    }
}
