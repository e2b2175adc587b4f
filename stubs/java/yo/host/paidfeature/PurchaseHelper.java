package yo.host.paidfeature;

import android.app.Activity;

import app.core.AppConfig;

/**
 * Stand-in for the store's purchase flow, which cannot be had here: a purchase is never made, so
 * the app stays unpaid. The last request is kept for tests.
 */
public final class PurchaseHelper {
    /**
     * The discovery code (what the user was doing) of the last purchase asked for, -1 for none.
     */
    public static int lastDiscovery = -1;

    private PurchaseHelper() {
    }

    public static void openPurchase(Activity activity, int discovery) {
        lastDiscovery = discovery;
        AppConfig.log("PurchaseHelper.openPurchase(): no store here, discovery=" + discovery);
    }

    public void dispose() {
    }
}
