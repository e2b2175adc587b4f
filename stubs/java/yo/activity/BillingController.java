package yo.activity;

import yo.host.paidfeature.PurchaseHelper;

/**
 * Stand-in for the store's billing on the main screen (no store here): nothing is sold, so the app
 * stays unpaid; a subscription asked for goes to the purchase stand-in.
 */
public class BillingController {
    private MainFragment fragment;

    public BillingController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void onResume() {
    }

    public void openSubscription(int purchaseOrigin) {
        PurchaseHelper.openPurchase(fragment.getActivity(), purchaseOrigin);
    }

    public void dispose() {
        fragment = null;
    }
}
