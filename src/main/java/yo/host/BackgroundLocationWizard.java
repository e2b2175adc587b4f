/*
 * Walks the user through granting background location access. requestPermission chooses between
 * three paths: a settings dialog, an immediate result, or a rationale dialog whose Next button
 * asks the host controller for fine and background location together. Each path that reaches an
 * outcome calls setResult, which stores an integer code and dispatches the changed signal, so
 * callers listen on changed and then read getResult. The app name and the remind-later option are
 * read while a dialog is built, so their setters only take effect if called before
 * requestPermission.
 */
package yo.host;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.core.platform.util.PermissionUtil;
import app.core.platform.util.PermissionSettings;
import app.i18n.LocaleManager;
import app.signal.Signal;

import app.core2.PermissionCallback;
import framework.core.PermissionController;

import yo.app.R;

public class BackgroundLocationWizard {
    private final PermissionController host;
    private final int requestCode;
    /**
     * Mirrors the rationale checkbox. It stays true unless the checkbox is shown and the user
     * unchecks it.
     */
    public boolean remindLater = true;
    private int result = 0;
    private String appName;
    private boolean showRemindLater = false;

    public BackgroundLocationWizard(PermissionController host, int requestCode) {
        this.host = host;
        this.requestCode = requestCode;
    }

    private Activity getActivity() {
        return this.host.getActivity();
    }

    @TargetApi(29)
    public void requestPermission() {
        // A blocked permission can no longer be requested through the system prompt, so the user
        // is sent to system settings instead.
        if (PermissionSettings.isBlocked(getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION")) {
            showSettingsDialog(getActivity());
        } else if (PermissionUtil.hasPermission(getActivity(), "android.permission.ACCESS_BACKGROUND_LOCATION")) {
            setResult(1);
        } else {
            // Fine location is requested alongside background location. The callback reads index
            // 1, which is the background entry of this array.
            showRationaleDialog(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, grantResults -> {
                // An empty grant array ends with result 2 instead of opening settings.
                if (grantResults.length == 0) {
                    setResult(2);
                } else if (grantResults[1] == 0) {
                    setResult(1);
                } else {
                    showSettingsDialog(getActivity());
                }
            });
        }
    }

    public void dispose() {
    }

    public Signal changed = new Signal();

    public int getResult() {
        return this.result;
    }

    private void setResult(int value) {
        this.result = value;
        // The field is updated before listeners are notified, so getResult already returns the new
        // code inside a changed handler.
        this.changed.dispatchEmpty();
    }

    private void showRationaleDialog(String[] permissions, PermissionCallback callback) {
        View view = View.inflate(getActivity(), R.layout.alert_check_box, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = LocaleManager.translate("Location permission required");
        builder.setMessage(this.appName + " " + LocaleManager.translate("To grant location access, choose \"Allow all the time\" at the next step."));
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_near_me_grey_24dp);
        builder.setView(view);
        CheckBox checkBox = view.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(this.showRemindLater ? View.VISIBLE : View.GONE);
        if (this.showRemindLater) {
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                this.remindLater = checkBox.isChecked();
            });
            checkBox.setText(LocaleManager.translate("Remind Me Later"));
        }
        builder.setPositiveButton(LocaleManager.translate("Next"), (dialog, which) -> {
            // The permission request only starts from the Next button. Dismissing the dialog goes
            // to the cancel listener and ends with result 3.
            this.host.requestPermissions(this.requestCode, permissions, callback);
        });
        builder.setOnCancelListener(dialog -> {
            setResult(3);
        });
        builder.create().show();
    }

    @TargetApi(29)
    private void showSettingsDialog(Activity activity) {
        String title = LocaleManager.translate("Location permission required");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(this.appName + " " + LocaleManager.translate("Enable location access in YoWindow system settings."));
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_near_me_grey_24dp);
        builder.setCancelable(true);
        builder.setNegativeButton(LocaleManager.translate("Skip"), (dialog, which) -> setResult(2));
        builder.setPositiveButton(LocaleManager.format("Open {0}", LocaleManager.getOptionsLabel()), (dialog, which) -> {
            // Opening settings gives no answer back here, so the wizard ends with result 3 right
            // after launching the intent, the same code as dismissing the dialog.
            activity.startActivity(PermissionSettings.createIntent(activity));
            setResult(3);
        });
        builder.setOnCancelListener(dialog -> {
            setResult(3);
        });
        builder.create().show();
    }

    public void setAppName(String value) {
        this.appName = value;
    }

    public void setShowRemindLater(boolean value) {
        this.showRemindLater = value;
    }
}
