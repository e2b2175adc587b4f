/*
 * Shakes a view sideways, moving it 12, -12, 8 and -8 px over 500 ms and ending back at 0.
 */
package framework.widget.animation.attention;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Draws the eye to a view: a short shake.
 */
public class AttentionAnimation {
    private final View view;

    public AttentionAnimation(View view) {
        this.view = view;
    }

    public void start() {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 12, -12, 8, -8, 0).setDuration(500).start();
    }
}
