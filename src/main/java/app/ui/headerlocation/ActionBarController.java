/*
 * createButton wires the tap to returnToNow and the moment's changes to repositioning; dispose
 * unhooks both. The menu methods reach the same button and the same two x values, which must be
 * set before updatePosition can place the button.
 */
package app.ui.headerlocation;

import app.event.Event;
import app.event.Listener;
import rs.lib.gl.ui.ActionButton;
import rs.lib.time.Moment;

/**
 * The "now" button: it slides in (to its shown x) while the session's moment is not live, and a
 * tap returns the moment to now; while live it waits at its hidden x, off the screen.
 */
public class ActionBarController {
    private ForecastBox owner;
    private ActionButton button;
    private int shownX;
    private int hiddenX;

    private final Listener<Event> onMomentChange = e -> {
        updatePosition();
        // After the button moves, the owner is invalidated so that it lays out again.
        owner.invalidate();
    };

    private final Listener<Event> onAction = e -> owner.getContext().getTimeSyncController().returnToNow();

    public ActionBarController(ForecastBox owner) {
        this.owner = owner;
    }

    private Moment moment() {
        return owner.getContext().getModel().getMomentModel().moment;
    }

    public ActionButton createButton() {
        button = new ActionButton();
        button.name = "now-button";
        button.getLabel().setText(app.i18n.LocaleManager.translate("Now"));
        button.actionSignal.add(onAction);
        moment().onChange.add(onMomentChange);
        return button;
    }

    public ActionButton getButton() {
        return button;
    }

    public ActionButton createMenu() {
        return createButton();
    }

    public ActionButton getMenu() {
        return button;
    }

    public void setShownX(int value) {
        shownX = value;
    }

    public void setHiddenX(int value) {
        hiddenX = value;
    }

    public void setMenuX(int value) {
        setShownX(value);
    }

    public void setMenuXOffset(int value) {
        setHiddenX(value);
    }

    public void updatePosition() {
        // Before createButton or after dispose there is no button, so layout calls do nothing.
        if (button == null) return;
        // Example: with shownX 300 and hiddenX 500, a live moment puts the button at 500, and any
        // moment that is not live puts it at 300.
        button.setX(moment().isLive() ? hiddenX : shownX);
    }

    public void layout() {
        updatePosition();
    }

    public void onLayoutModeChange() {
        updatePosition();
    }

    public void dispose() {
        if (button == null) return;
        button.actionSignal.remove(onAction);
        moment().onChange.remove(onMomentChange);
        // Clearing button makes later updatePosition and dispose calls return early, so dispose
        // can run twice.
        button = null;
    }
}
