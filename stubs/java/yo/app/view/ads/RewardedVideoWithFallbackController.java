package yo.app.view.ads;

import android.app.Activity;

import app.event.Event;
import app.signal.Signal;

/**
 * Stand-in for the rewarded video (with an interstitial as fallback), which cannot be had here (no
 * ad service): show() finishes at once without success, as when no ad is available.
 */
public class RewardedVideoWithFallbackController {
    public final Signal<Event> onFinish = new Signal<>();

    public RewardedVideoWithFallbackController(Activity activity, RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
    }

    public void show() {
        onFinish.dispatch(new FinishEvent(false));
    }

    public void dispose() {
        onFinish.removeAll();
    }

    public static class FinishEvent extends Event {
        public final boolean success;

        public FinishEvent(boolean success) {
            super("finish");
            this.success = success;
        }
    }
}
