/*
 * Builds a forecast panel on the app's moment model in the constructor and puts a coloured
 * background under its other children. getPanel, ensurePanel and getView all return that same
 * panel.
 */
package app.ui.headerlocation;

import app.core2.App;
import app.sprite.RootContainer;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

/**
 * The forecast panel of the session's moment, over its background.
 */
public class ForecastController {
    private final ForecastPanel panel;
    private final Background background = new Background();

    /**
     * The panel's backdrop; its top corners are round on a portrait phone and by the screen's
     * corner radius on a tablet.
     */
    public static class Background extends RootContainer {
        /**
         * The stand-in renderer draws no round corners.
         */
        public void setRoundTop(boolean value) {
        }
    }

    public ForecastController(App context) {
        panel = new ForecastPanel(context.getModel().getMomentModel());
        background.setColor(0x1e2d3c);
        // Index 0 puts the background before every child the panel already has, and before any
        // child added later at the end.
        panel.addChildAt(background, 0);
    }

    public ForecastPanel getPanel() {
        return panel;
    }

    public ForecastPanel ensurePanel() {
        return panel;
    }

    public ForecastPanel getView() {
        return panel;
    }

    public Background getBackground() {
        return background;
    }

    public void dispose() {
        panel.dispose();
    }
}
