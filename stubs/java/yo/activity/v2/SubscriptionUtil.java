package yo.activity.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the store's subscriptions, which cannot be had here: no subscription is active
 * unless a test sets one with setActiveSubscription.
 */
public final class SubscriptionUtil {
    private static Subscription activeSubscription;

    private SubscriptionUtil() {
    }

    public static Subscription getActiveSubscription() {
        return activeSubscription;
    }

    /**
     * For tests only.
     */
    public static void setActiveSubscription(Subscription subscription) {
        activeSubscription = subscription;
    }

    /**
     * The store's page where the user manages subscriptions.
     */
    public static Intent createSettingsIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
    }
}
