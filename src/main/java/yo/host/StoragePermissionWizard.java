/*
 * Guides the user to pick a storage folder through the system document-tree picker, so landscapes
 * can be saved, migrated or restored. Outside debug builds, start goes straight to OK when storage
 * is already available; otherwise showDialog explains the need. The dialog's Next button launches
 * the picker through the ActivityResultHandler. The result listener then either hands the chosen
 * URI to the landscape storage and finishes OK, or shows the dialog again. Cancelling the dialog
 * finishes CANCELLED. Each outcome is dispatched on resultSignal, and isShowAgain tells callers
 * whether to ask again later.
 */
package yo.host;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.i18n.LocaleManager;
import app.event.Signal;
import support.core.DebugFlags;
import app.event.Listener;

import framework.core.ActivityResultHandler;

import yo.app.R;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeStorage;

public final class StoragePermissionWizard {
    /**
     * Held weakly so the wizard does not keep the fragment alive. showDialog creates no dialog
     * once the fragment or its activity is gone.
     */
    private final WeakReference<Fragment> fragment;
    private final ActivityResultHandler resultController;
    private final Listener<ActivityResultHandler.Result> resultListener;
    public final Signal<StoragePermissionResult> resultSignal;
    private StoragePermissionMode mode;
    private AlertDialog dialog;
    /**
     * Starts true. It becomes false on success, when storage is already available, or when the
     * user unchecks the remind-later box.
     */
    private boolean showAgain;

    public StoragePermissionWizard(Fragment host, ActivityResultHandler resultController) {
        this.resultListener = new Listener<ActivityResultHandler.Result>() {
            @Override
            public void onEvent(ActivityResultHandler.Result result) {
                // A failed picker, or one that returned no URI, reopens the explanation dialog.
                // The cycle ends only on success or cancel.
                if (result == null || !result.success) {
                    showDialog();
                    return;
                }
                Intent intent = result.intent;
                if (intent == null || intent.getData() == null) {
                    showDialog();
                    return;
                }
                Host host = Host.getInstance();
                HostModel model = host.getModel();
                // The picked tree URI reaches the landscape storage before finish, so resultSignal
                // listeners see the storage already initialized.
                model.getLandscapeManager().initializeWithUri(intent.getData());
                showAgain = false;
                finish(StoragePermissionResult.OK);
            }
        };
        resultSignal = new Signal<>();
        showAgain = true;
        fragment = new WeakReference(host);
        this.resultController = resultController;
    }

    public void start(StoragePermissionMode mode) {
        Utils.assertNotWorkerThread();
        AppConfig.log("StoragePermissionWizard", "start");
        this.mode = mode;
        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeManager();
        // Debug builds always show the dialog, even when storage is already available.
        if (!DebugFlags.enabled) {
            if (storage.isAvailable()) {
                AppConfig.info("StoragePermissionWizard", "start: permissions already available");
                showAgain = false;
                finish(StoragePermissionResult.OK);
                return;
            }
        }
        showDialog();
    }

    public void cancel() {
        AppConfig.log("StoragePermissionWizard", "cancel");
        // The dialog's cancel listener calls this method itself, so it is cleared before
        // dialog.cancel() to keep the wizard from finishing twice.
        dialog.setOnCancelListener(null);
        dialog.cancel();
        finish(StoragePermissionResult.CANCELLED);
    }

    public boolean isShowAgain() {
        return showAgain;
    }

    private void requestPermission() {
        // The listener is attached before the launch, so it is in place when the result comes
        // back. It is added again on each press of Next.
        resultController.resultSignal.addOnce(this.resultListener);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        resultController.launch(fragment.get(), intent);
    }

    private void showDialog() {
        String title = LocaleManager.translate("Storage");
        Fragment host = fragment.get();
        FragmentActivity activity = host != null ? host.getActivity() : null;
        Utils.assertNotNull(activity, "Activity null");
        if (activity != null) {
            StoragePermissionMode mode = this.mode;
            StringBuilder message = buildMessage(mode);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setIcon(R.drawable.ic_baseline_save_alt_grey_24px);
            View view = View.inflate(activity, R.layout.alert_check_box, null);
            builder.setView(view);
            CheckBox checkBox = view.findViewById(R.id.alert_checkbox);
            StoragePermissionMode storagePermissionMode = this.mode;
            // The checkbox is visible only in migration mode, but its remind-later wiring depends
            // on showAgain.
            checkBox.setVisibility(storagePermissionMode == StoragePermissionMode.MIGRATION ? View.VISIBLE : View.GONE);
            if (this.showAgain) {
                checkBox.setChecked(true);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        showAgain = checkBox.isChecked();
                    }
                });
                checkBox.setText(LocaleManager.translate("Remind Me Later"));
            }
            builder.setCancelable(true);
            builder.setPositiveButton(LocaleManager.translate("Next"), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    requestPermission();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    StoragePermissionWizard.this.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            this.dialog = alertDialog;
            alertDialog.show();
        }
    }

    private StringBuilder buildMessage(StoragePermissionMode mode) {
        StringBuilder builder;
        // Each mode builds its own explanation, and the grant instruction is appended last. A mode
        // outside these three throws.
        switch (mode) {
            case SAVE_LANDSCAPE:
                builder = new StringBuilder();
                builder.append(LocaleManager.translate("YoWindow needs an access to the Storage to save the landscape."));
                builder.append(" ");
                builder.append(LocaleManager.translate("Please grant a permission to access the Storage at the next step."));
                break;
            case MIGRATION:
                builder = new StringBuilder();
                builder.append(LocaleManager.translate("The landscapes, that you have made, could be lost."));
                builder.append(" ");
                builder.append(LocaleManager.translate("YoWindow needs an access to the Storage to preserve the landscapes."));
                builder.append(" ");
                builder.append(LocaleManager.translate("Please grant a permission to access the Storage at the next step."));
                break;
            case RESTORATION:
                builder = new StringBuilder();
                builder.append(LocaleManager.translate("YoWindow needs an access to the Storage to restore the landscapes."));
                builder.append(" ");
                builder.append(LocaleManager.translate("Please grant a permission to access the Storage at the next step."));
                break;
            default:
                throw new IllegalStateException();
        }

        return builder;
    }

    private void finish(StoragePermissionResult result) {
        // showAgain is logged with the result; callers read it through isShowAgain once
        // resultSignal fires.
        AppConfig.logf("StoragePermissionWizard", "finish: showAgain=%b, result=%s", Boolean.valueOf(showAgain), result);
        resultSignal.dispatch(result);
    }

    public enum StoragePermissionMode {
        SAVE_LANDSCAPE(1),
        MIGRATION(2),
        RESTORATION(3);

        StoragePermissionMode(int i) {
        }
    }

    public enum StoragePermissionResult {
        OK(1),
        CANCELLED(2);

        StoragePermissionResult(int i) {
        }
    }
}
