/*
 * A Guide with translated photo-landscape texts. Its positive button opens the landscape organizer
 * with no extras, the same action as EasterEggGuide.
 */
package yo.activity.guide;

import app.i18n.LocaleManager;

import yo.activity.MainFragment;

public class PhotoLandscapeGuide extends Guide {
    public PhotoLandscapeGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Photo landscape");
    }

    @Override
    protected String getMessage() {
        return LocaleManager.translate("Make a landscape of your own photo.");
    }

    @Override
    protected void onAccept() {
        MainFragment fragment = controller.getFragment();
        fragment.openLandscapeOrganizer(null, null);
    }
}
