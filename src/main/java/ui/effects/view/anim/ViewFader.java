/*
 * A static-only helper that runs a 300 ms alpha animation. Because opacity is restored after
 * hiding, setting the view VISIBLE again shows it opaque without resetting alpha first.
 */
package ui.effects.view.anim;

import android.view.View;

/**
 * Fades views out.
 */
public final class ViewFader {
    private ViewFader() {
    }

    /**
     * Fades the view to transparent, then hides it and gives it back its opacity.
     */
    public static void fadeOut(View view) {
        view.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
        });
    }
}
