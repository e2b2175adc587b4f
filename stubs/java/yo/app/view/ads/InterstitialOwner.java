package yo.app.view.ads;

/**
 * Stand-in for the owner of an interstitial ad, which cannot be had here (no ad service): it holds
 * no ad.
 */
public class InterstitialOwner {
}
