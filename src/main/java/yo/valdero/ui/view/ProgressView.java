/*
 * Builds its content in code: a vertical box centered in a translucent frame, holding a spinner, a
 * text and a Cancel button. setText changes the text, and setCancelable shows or removes the
 * button. Each Cancel click dispatches a change event to onCancel listeners; the view does not
 * hide itself.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.event.Event;
import app.signal.Signal;
import app.i18n.LocaleManager;

import yo.app.R;

/**
 * A progress overlay: a spinner, a text and, when cancelable, a Cancel button that dispatches
 * onCancel.
 */
public class ProgressView extends FrameLayout {
    public final Signal<Event> onCancel = new Signal<>();
    private final TextView textView;
    private final Button cancelButton;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at half alpha, so the screen stays visible behind the overlay.
        setBackgroundColor(0x80000000);
        // A clickable frame consumes touches, so taps stop at the overlay instead of reaching the
        // views below.
        setClickable(true);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar progressBar = new ProgressBar(context);
        // Ids from R let other code find the spinner and the text with findViewById.
        progressBar.setId(R.id.progress_bar);
        box.addView(progressBar);
        textView = new TextView(context);
        textView.setId(R.id.progress_text);
        textView.setTextColor(0xffffffff);
        box.addView(textView);
        cancelButton = new Button(context);
        cancelButton.setText(LocaleManager.translate("Cancel"));
        // Each click dispatches a new Event of the change type.
        cancelButton.setOnClickListener(v -> onCancel.dispatch(new Event(Event.Companion.getChange())));
        box.addView(cancelButton);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setCancelable(boolean cancelable) {
        // GONE rather than INVISIBLE, so the box shrinks when the button is removed. The button is
        // visible until setCancelable(false) is called.
        cancelButton.setVisibility(cancelable ? VISIBLE : GONE);
    }
}
