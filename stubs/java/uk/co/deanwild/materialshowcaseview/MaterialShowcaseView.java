package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the MaterialShowcaseView library (a tutorial overlay that points at a view), which
 * no registry serves here: the members the organizer calls. show() reports the showcase displayed
 * and hide() dismissed, to the listener; nothing is drawn.
 */
public class MaterialShowcaseView extends FrameLayout {
    private IShowcaseListener listener;
    private View target;
    private boolean shown;

    public MaterialShowcaseView(Context context) {
        super(context);
    }

    public void show(Activity activity) {
        shown = true;
        if (listener != null) {
            listener.onShowcaseDisplayed(this);
        }
    }

    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
    }

    /**
     * Gives the shown flag, overriding View.isShown, which reports visibility.
     */
    public boolean isShown() {
        return shown;
    }

    public View getTarget() {
        return target;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /**
         * The mask colour and both touch options are ignored here; the library applies them to the
         * overlay.
         */
        public Builder setMaskColour(int colour) {
            return this;
        }

        public Builder setDismissOnTouch(boolean dismiss) {
            return this;
        }

        public Builder setTargetTouchable(boolean touchable) {
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
