package yo.app.view.ads;

import app.core2.App;

/**
 * Stand-in for the interstitial ads, which cannot be had here (no ad service): no ad is ever
 * loaded, so showing one closes at once.
 */
public class InterstitialController {
    public InterstitialController(App app, InterstitialOwner owner) {
    }

    public void start() {
    }

    /**
     * Shows an ad if one is loaded and the moment suits; none ever is.
     */
    public void requestShow() {
    }

    public void showYoInterstitial(Runnable onClosed) {
        onClosed.run();
    }

    public void dispose() {
    }
}
