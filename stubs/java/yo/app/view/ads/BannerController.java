package yo.app.view.ads;

import app.core2.App;

/**
 * Stand-in for the banner ad under the main screen, which cannot be had here (no ad service): it
 * shows no banner.
 */
public class BannerController {
    public BannerController(App app) {
    }

    public void start() {
    }

    public void dispose() {
    }
}
