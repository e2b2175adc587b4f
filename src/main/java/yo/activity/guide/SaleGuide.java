/*
 * A Guide with translated sale texts. Accepting starts the subscription flow through the fragment,
 * passing the argument 0.
 */
package yo.activity.guide;

import app.i18n.LocaleManager;

import yo.activity.MainFragment;

public class SaleGuide extends Guide {
    public SaleGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Sale");
    }

    @Override
    protected String getMessage() {
        return LocaleManager.translate("The full version is on sale now.");
    }

    @Override
    protected void onAccept() {
        MainFragment fragment = controller.getFragment();
        fragment.openSubscriptionFlow(0);
    }
}
