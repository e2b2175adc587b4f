/*
 * Keeps a reference to the App it was constructed with, and nothing more.
 */
package app.core2.map;

import app.core2.App;

/**
 * The app's map controller, made on the first App.getMapController().
 */
public class MapController {
    private final App app;

    public MapController(App app) {
        this.app = app;
    }
}
