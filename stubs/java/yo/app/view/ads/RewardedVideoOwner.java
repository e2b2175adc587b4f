package yo.app.view.ads;

/**
 * Stand-in for the owner of a rewarded video ad, which cannot be had here (no ad service): it
 * holds no ad.
 */
public class RewardedVideoOwner {

    public RewardedVideoOwner() {
    }

    /**
     * The main screen's owner of the rewarded video.
     */
    public RewardedVideoOwner(Object app) {
    }

    public void dispose() {
    }
}
