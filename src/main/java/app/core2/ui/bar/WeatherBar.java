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
    private boolean started;

    public WeatherBar(App context) {
        this.context = context;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        if (view != null) {
            view.dispose();
            view = null;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public LayoutItem getView() {
        return view;
    }
}
