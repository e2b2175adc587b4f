/*
 * Toggles between two states on each click: state 0 goes to 1 and dispatches playEvent, and any
 * other state goes to 0 and dispatches stopEvent. setActionState only updates the translated text
 * and sends no event, so callers can sync the button from outside.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.event.Signal;
import app.i18n.LocaleManager;

/**
 * The radar's play/pause button: state 0 shows Play, 1 shows Pause. A click switches the state and
 * dispatches playEvent or stopEvent.
 */
public final class RadarPlayButton extends Button {
    public final Signal<Object> playEvent = new Signal<>();
    public final Signal<Object> stopEvent = new Signal<>();
    private int actionState;

    public RadarPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The state is set before the click listener exists, so the button starts out showing
        // Play.
        setActionState(0);
        setOnClickListener(v -> {
            if (actionState == 0) {
                setActionState(1);
                playEvent.dispatch(null);
            } else {
                setActionState(0);
                stopEvent.dispatch(null);
            }
        });
    }

    public int getActionState() {
        return actionState;
    }

    /**
     * Any value other than 0 shows Pause, and the next click then returns the button to 0.
     */
    public void setActionState(int actionState) {
        this.actionState = actionState;
        setText(LocaleManager.translate(actionState == 0 ? "Play" : "Pause"));
    }
}
