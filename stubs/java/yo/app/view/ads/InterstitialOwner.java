package yo.app.view.ads;

import app.core2.App;

/**
 * Stand-in for the owner of an interstitial ad, which cannot be had here (no ad service): it holds
 * no ad.
 */
public class InterstitialOwner {
    public InterstitialOwner(App app) {
    }

    public void dispose() {
    }
}
