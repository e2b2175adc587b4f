/*
 * Keeps a nullable LayoutItem as the bar's view. start does nothing, and stop disposes the view if
 * there is one and clears the field, so calling stop again is harmless.
 */
package app.core2.ui.bar;

import app.core2.App;
import rs.lib.gl.ui.LayoutItem;

/**
 * The bar under the HUD's content for the weather of the app's location. Between start() and
 * stop() it is live; getView() is null while it has nothing to show, and the screen then skips it.
 */
public class WeatherBar {
    private final App context;
    private LayoutItem view;

    public WeatherBar(App context) {
        this.context = context;
    }

    public void start() {
    }

    public void stop() {
        if (view != null) {
            view.dispose();
            view = null;
        }
    }

    public LayoutItem getView() {
        return view;
    }
}
