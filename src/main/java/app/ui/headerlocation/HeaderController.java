/*
 * Creates a HeaderView for the app model's location; after dispose drops it, getView returns null.
 */
package app.ui.headerlocation;

import app.core2.App;

/**
 * Holds the screen's header view of the session's location.
 */
public class HeaderController {
    private HeaderView view;

    public HeaderController(App context) {
        view = new HeaderView(context.getModel().getLocation());
    }

    public HeaderView getView() {
        return view;
    }

    public void dispose() {
        view = null;
    }
}
