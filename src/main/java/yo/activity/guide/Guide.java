/*
 * Subclasses supply the title, message and accept action. show hands the guide to its
 * GuideController, which builds the dialog through createDialog and tracks it. forced and
 * showImmediately are plain flags set by whoever creates the guide.
 */
package yo.activity.guide;

import android.app.AlertDialog;

import app.i18n.LocaleManager;

/**
 * A message the main screen shows once (a dialog over the scene); its positive button leads to
 * the screen it is about. A forced guide shows whether or not it was shown before.
 */
public abstract class Guide {
    protected final GuideController controller;
    public boolean forced;
    public boolean showImmediately;

    protected Guide(GuideController controller) {
        this.controller = controller;
    }

    protected abstract String getTitle();

    protected abstract String getMessage();

    protected abstract void onAccept();

    public void show() {
        controller.show(this);
    }

    AlertDialog createDialog() {
        // The dialog is built on the fragment's activity, so createDialog needs an attached
        // fragment. Cancel has no listener and only closes the dialog.
        return new AlertDialog.Builder(controller.getFragment().getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(LocaleManager.translate("Open"), (dialog, which) -> onAccept())
                .setNegativeButton(LocaleManager.translate("Cancel"), null)
                .create();
    }
}
