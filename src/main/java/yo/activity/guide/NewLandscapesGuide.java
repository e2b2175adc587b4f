/*
 * Accepting opens the landscape organizer with an extras Bundle whose "extra_show_new" flag is
 * true. This is the guide GuideController.start shows for a forced request.
 */
package yo.activity.guide;

import app.i18n.LocaleManager;

import yo.activity.MainFragment;

public class NewLandscapesGuide extends Guide {
    public NewLandscapesGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("New landscapes");
    }

    @Override
    protected String getMessage() {
        return LocaleManager.translate("New landscapes are available. Open the landscape organizer?");
    }

    @Override
    protected void onAccept() {
        MainFragment fragment = controller.getFragment();
        fragment.openLandscapeOrganizer(newLandscapes(), null);
    }

    private static android.os.Bundle newLandscapes() {
        // A new Bundle is built on every accept.
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBoolean("extra_show_new", true);
        return extras;
    }
}
