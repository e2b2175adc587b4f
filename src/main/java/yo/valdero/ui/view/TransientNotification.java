/*
 * Both show methods only make the view visible. Nothing here hides it, so hiding is up to the
 * caller.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A hint shown over the editor: pinned until it is hidden, or timed (its fragment hides it).
 */
public class TransientNotification extends FrameLayout {
    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPinned() {
        setVisibility(VISIBLE);
    }

    public void showTimed() {
        setVisibility(VISIBLE);
    }
}
