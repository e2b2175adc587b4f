/*
 * Places the alert view at the y the owner gives, and disposes of it; the view is set from
 * outside.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.UiControl;

/**
 * The HUD's weather alert place below the panels: view is null while there is no alert to show.
 */
public class AlertController {
    private final ForecastBox owner;
    public UiControl view;

    public AlertController(ForecastBox owner) {
        this.owner = owner;
    }

    public void layout(float y) {
        // With no alert, the y is dropped and not kept for an alert set later.
        if (view != null) view.setY(y);
    }

    public void setYPosition(float y) {
        layout(y);
    }

    public void onLayoutModeChange() {
        owner.invalidate();
    }

    public void dispose() {
        if (view != null) view.dispose();
        view = null;
    }
}
