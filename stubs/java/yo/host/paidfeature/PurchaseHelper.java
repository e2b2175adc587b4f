package yo.host.paidfeature;

import android.app.Activity;
import android.widget.Toast;

import app.i18n.LocaleManager;

/**
 * Stand-in for the app store's purchase flow (billing cannot be had here): nothing is bought; the
 * user is told that the store is not available, and the licence stays as it is.
 */
public final class PurchaseHelper {
    private PurchaseHelper() {
    }

    public static void openPurchase(Activity activity, int featureId) {
        Toast.makeText(activity, LocaleManager.translate("Error"), Toast.LENGTH_LONG).show();
    }
}
