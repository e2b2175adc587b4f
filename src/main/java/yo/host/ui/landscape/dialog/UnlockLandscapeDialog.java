/*
 * Creates an upsell dialog with one button that offers to unlock landscapes, and reports the tap
 * and the dialog's closing through two signals. createDialog inflates the layout and sets
 * translated texts. It wires the button to installClicked and dismissal to dismissed. The button
 * only dispatches the signal and does not close the dialog, so whoever listens to installClicked
 * decides whether to dismiss it.
 */
package yo.host.ui.landscape.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.signal.Signal;

import app.i18n.LocaleManager;

import yo.app.R;

public final class UnlockLandscapeDialog {
    private final Activity activity;
    public final Signal<Object> installClicked;
    public final Signal<Object> dismissed;

    public UnlockLandscapeDialog(Activity activity) {
        this.activity = activity;
        this.installClicked = new Signal();
        this.dismissed = new Signal();
    }

    public final AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(LocaleManager.translate("Get Full Version"));
        View view = LayoutInflater.from(this.activity).inflate(R.layout.unlock_landscape_dialog, null, false);
        Button btn = (Button) view.findViewById(R.id.install_full_version);
        btn.setText(LocaleManager.translate("Unlock landscape"));
        btn.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Signal.dispatchDefault(installClicked, null, 1, null);
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.install_full_version_text);
        textView.setText(LocaleManager.translate("All the landscapes available in Full Version of YoWindow"));
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Unlike LandscapeChoiceDialog, listeners are not cleared here, so the same subscribers
        // stay attached if createDialog is called again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                Signal.dispatchDefault(dismissed, null, 1, null);
            }
        });
        return dialog;
    }
}
