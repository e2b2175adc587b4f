/*
 * Reads the exit-confirmation preference on every open, so a change to it takes effect at once.
 * With it off the activity finishes straight away; otherwise only Yes in the translated dialog
 * exits, and No just closes it.
 */
package yo.activity;

import android.app.AlertDialog;

import app.i18n.LocaleManager;

import yo.host.settings.HostPreferences;

/**
 * Leaving the app from the main screen: with the exit confirmation on, a dialog asks first.
 */
public class ExitController {
    private final MainFragment fragment;

    public ExitController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void open() {
        if (!HostPreferences.isExitConfirmation()) {
            exit();
            return;
        }
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage(LocaleManager.translate("Exit?"))
                .setPositiveButton(LocaleManager.translate("Yes"), (dialog, which) -> exit())
                .setNegativeButton(LocaleManager.translate("No"), null)
                .show();
    }

    public void exit() {
        // The fragment may be detached by the time Yes is tapped, and then exit does nothing.
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }
}
