/*
 * Owns at most one guide dialog and remembers its guide in currentGuide. start builds and shows a
 * NewLandscapesGuide only for a forced request. show replaces any open dialog, and each dialog's
 * dismiss clears currentGuide only while that guide is still current. The update and landscape
 * dialogs are built separately and are not tracked, so dispose closes only the guide dialog.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.os.Bundle;

import app.i18n.LocaleManager;

import yo.activity.MainFragment;

/**
 * Shows the main screen's guides one at a time: the one asked for by a notification, an intent or
 * the debug menu. No guide is due on its own (start without a forced request shows none).
 */
public class GuideController {
    private MainFragment fragment;
    private Guide currentGuide;
    private AlertDialog dialog;

    public GuideController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public MainFragment getFragment() {
        return fragment;
    }

    public void start() {
        // The default request leaves forced false, so this call shows nothing.
        start(new GuideRequest(this));
    }

    public void start(GuideRequest request) {
        if (request.forced) {
            Guide guide = new NewLandscapesGuide(this);
            guide.forced = true;
            show(guide);
        }
    }

    public Guide getCurrentGuide() {
        return currentGuide;
    }

    public void show(Guide guide) {
        // Without an attached activity no dialog can be built, so the guide is dropped and
        // currentGuide keeps its old value.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        currentGuide = guide;
        dialog = guide.createDialog();
        dialog.setOnDismissListener(d -> {
            // If the old dialog's dismiss is reported after the new guide has become current, this
            // identity check keeps it from clearing the new guide.
            if (currentGuide == guide) {
                currentGuide = null;
            }
        });
        dialog.show();
    }

    /**
     * A notification asks for a newer version of the app.
     */
    public void showUpdate(String title) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(title)
                .setMessage(LocaleManager.translate("A new version is available"))
                .setPositiveButton(LocaleManager.translate("Update"), (d, which) -> fragment.openWebsite())
                .show();
    }

    /**
     * A notification about a landscape: it opens in the organizer.
     */
    public void showLandscapeMessage(String title, String message, String landscapeId) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(LocaleManager.translate("Open"), (d, which) -> {
                    Bundle extras = new Bundle();
                    // The notification's landscape id goes to the organizer under the
                    // "extra_scroll_to_landscape" key.
                    extras.putString("extra_scroll_to_landscape", landscapeId);
                    fragment.openLandscapeOrganizer(extras, null);
                })
                .show();
    }

    public void dispose() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        currentGuide = null;
        fragment = null;
    }
}
