/*
 * Owns a container named "clockPanel" that the owner places through layout or setPosition and
 * disposes of through dispose.
 */
package app.ui.headerlocation;

import engine.display.DisplayContainer;

/**
 * The HUD's clock panel place, centred at the x the screen gives it, at its y.
 */
public class ClockPanel {
    private final ForecastBox owner;
    private final DisplayContainer view = new DisplayContainer();

    public ClockPanel(ForecastBox owner) {
        this.owner = owner;
        view.name = "clockPanel";
    }

    public DisplayContainer getView() {
        return view;
    }

    public void layout(int x, int y) {
        // x and y are set directly on the container, with no offset applied.
        view.setX(x);
        view.setY(y);
    }

    public void setPosition(int x, int y) {
        layout(x, y);
    }

    public void dispose() {
        view.dispose();
    }
}
