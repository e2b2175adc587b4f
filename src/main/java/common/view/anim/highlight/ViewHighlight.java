/*
 * Pulses a view's alpha from 1 to 0.5 and back every 800 ms, repeating until stop(). stop() always
 * resets the view and dispatches onFinish, even if start() was never called.
 */
package common.view.anim.highlight;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import app.event.Event;
import app.event.Signal;

/**
 * Highlights a view for a tutorial: it pulses until stopped.
 */
public class ViewHighlight {
    private final View view;
    private ObjectAnimator animator;
    /**
     * Dispatched when the highlight stops.
     */
    public final Signal<Event> onFinish = new Signal<>();

    public ViewHighlight(View view) {
        this.view = view;
    }

    public void start() {
        animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.5f, 1f);
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Cancelling leaves the alpha wherever the fade had reached, so it is set back to fully
        // opaque here.
        view.setAlpha(1f);
        onFinish.dispatch(new Event(Event.Companion.getChange()));
    }
}
