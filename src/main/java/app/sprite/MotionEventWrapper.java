/*
 * Wraps an Android MotionEvent and its time as an Event of type "motion", and reads the position
 * and phase from it.
 */
package app.sprite;

import android.view.MotionEvent;

import app.event.Event;

/**
 * An Android touch event on its way through the display objects: first the one hit, then its
 * parents. A listener that uses it sets handled; the parents after it then see it consumed.
 */
public class MotionEventWrapper extends Event {
    public final MotionEvent motionEvent;
    public final long time;
    public boolean handled;
    public boolean consumed;

    public MotionEventWrapper(MotionEvent motionEvent, long time) {
        super("motion");
        this.motionEvent = motionEvent;
        this.time = time;
    }

    /**
     * MotionEvent.getX and getY read the first pointer, so other fingers of a multi-touch are not
     * seen here.
     */
    public final float getX() {
        return motionEvent.getX();
    }

    public final float getY() {
        return motionEvent.getY();
    }

    /**
     * getActionMasked removes the pointer index bits, so only the first finger going down counts
     * as a begin; ACTION_POINTER_DOWN does not.
     */
    public final boolean isBegan() {
        return motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    public final boolean isMoved() {
        return motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    /**
     * ACTION_CANCEL also counts as an end, so a touch the system takes away still releases its
     * target.
     */
    public final boolean isEnded() {
        int action = motionEvent.getActionMasked();
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }
}
