/*
 * Holds one UiControl, hidden from construction, that getView and getCompass both return.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.UiControl;

/**
 * The HUD's sun panel place. The screen lays it out only while its view is visible; nothing
 * shows it yet, so it stays hidden.
 */
public class SunPanel {
    private final ForecastBox owner;
    private final UiControl view = new UiControl();

    public SunPanel(ForecastBox owner) {
        this.owner = owner;
        view.setVisible(false);
    }

    public UiControl getView() {
        return view;
    }

    public UiControl getCompass() {
        return view;
    }

    /**
     * A layout change asks the owner to lay out again; dispose disposes of the view.
     */
    public void onLayoutModeChange() {
        owner.invalidate();
    }

    public void dispose() {
        view.dispose();
    }
}
