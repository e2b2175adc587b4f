/*
 * A Guide whose dialog texts are translated when the dialog is built. Its positive button opens
 * the landscape organizer through the controller's fragment, with no extras.
 */
package yo.activity.guide;

import app.i18n.LocaleManager;

import yo.activity.MainFragment;

public class EasterEggGuide extends Guide {
    public EasterEggGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Easter egg hunt");
    }

    @Override
    protected String getMessage() {
        return LocaleManager.translate("Find the Easter eggs hidden in the landscapes.");
    }

    @Override
    protected void onAccept() {
        MainFragment fragment = controller.getFragment();
        fragment.openLandscapeOrganizer(null, null);
    }
}
