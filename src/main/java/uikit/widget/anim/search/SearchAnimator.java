/*
 * Runs 200 ms alpha animations through the view animator and reports through two public Signal
 * fields that listeners subscribe to. show dispatches onShowStart synchronously, before the
 * section is set transparent and animated. Both paths end with an "animationEnd" event on
 * onHideEnd.
 */
package uikit.widget.anim.search;

import android.view.View;

import app.event.Event;
import app.signal.Signal;

/**
 * The search panel's show and hide: the panel's section fades in (onShowStart first), or the
 * anchor fades out. The end of either is reported on onHideEnd.
 */
public class SearchAnimator {
    private static final long DURATION_MS = 200;
    public final Signal<Event> onShowStart = new Signal<>();
    public final Signal<Event> onHideEnd = new Signal<>();
    private final View anchor;

    public SearchAnimator(View anchor) {
        this.anchor = anchor;
    }

    public void show(View section) {
        onShowStart.dispatch(new Event("showStart"));
        section.setAlpha(0f);
        section.animate().alpha(1f).setDuration(DURATION_MS)
                .withEndAction(() -> onHideEnd.dispatch(new Event("animationEnd")));
    }

    public void hide() {
        anchor.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
            // Alpha is reset to 1 right after the fade, so the anchor is not left at 0 for its
            // next use.
            anchor.setAlpha(1f);
            onHideEnd.dispatch(new Event("animationEnd"));
        });
    }
}
