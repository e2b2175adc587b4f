/*
 * Keeps an optional button and forwards its x to it. isActive and hasButton both report whether a
 * button is held, and a layout change asks the owner to lay out again.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.ActionButton;

/**
 * The HUD's extra button place. It is active (laid out) only with a button; nothing gives it one
 * yet.
 */
public class ExtraPanel {
    private final ForecastBox owner;
    private ActionButton button;

    public ExtraPanel(ForecastBox owner) {
        this.owner = owner;
    }

    public ActionButton getButton() {
        return button;
    }

    public boolean isActive() {
        return button != null;
    }

    public boolean hasButton() {
        return button != null;
    }

    public void setShownX(int value) {
        // Without a button the value is dropped, not stored.
        if (button != null) button.setX(value);
    }

    public void setHiddenX(int value) {
    }

    public void setButtonX(int value) {
        setShownX(value);
    }

    public void setButtonXOffset(int value) {
        setHiddenX(value);
    }

    public void onLayoutModeChange() {
        owner.invalidate();
    }

    public void dispose() {
        // dispose only drops the reference; it does not dispose of the button.
        button = null;
    }
}
