/*
 * Static helpers that build and show alert dialogs on the given activity, with fixed texts passed
 * through the locale manager.
 */
package yo.host.paidfeature;

import android.app.Activity;
import android.app.AlertDialog;

import app.i18n.LocaleManager;

/**
 * The main screen's error dialogs: one that reports what went wrong, and the one shown when both
 * editions of the app are installed.
 */
public final class ErrorDialogs {
    private ErrorDialogs() {
    }

    public static void show(Activity activity, String message) {
        // The title is translated but the message is shown as passed; OK has no listener, so it
        // only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(LocaleManager.translate("Error"))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showDuplicateAppDialog(Activity activity) {
        // OK also finishes the activity; closing the dialog with back leaves the activity running.
        new AlertDialog.Builder(activity)
                .setMessage(LocaleManager.translate("Two editions of the app are installed. Please remove one of them."))
                .setPositiveButton("OK", (dialog, which) -> activity.finish())
                .show();
    }
}
