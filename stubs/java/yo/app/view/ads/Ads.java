package yo.app.view.ads;

/**
 * Stand-in for the ad service's state (no ad service here): ads are never enabled.
 */
public final class Ads {
    public boolean isEnabled() {
        return false;
    }
}
