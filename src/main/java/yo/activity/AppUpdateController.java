/*
 * Drives Google Play in-app updates for the host fragment and reports each session's outcome to
 * one callback. startUpdateSession fetches update info and checks that an update of the requested
 * type is available and allowed; startUpdateFlow then launches the Play flow and registers an
 * install listener. onUpdateComplete receives the flow's result code, reports it, and restarts a
 * cancelled immediate update. The install listener and checkUpdateAvailability show a restart
 * snackbar once a download finishes. After dispose the host and manager are cleared, so no other
 * method may be called.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import app.i18n.LocaleManager;

import yo.app.R;

/**
 * Handles app update flows.
 */
public class AppUpdateController {

    /**
     * Receives null when the update succeeded and an AppException otherwise.
     */
    public interface UpdateResultCallback {
        void onResult(AppException ae);
    }

    private MainFragment host;
    private AppUpdateManager appUpdateManager;
    /**
     * -1 means no flow is running. Otherwise it holds the type passed to startUpdateFlow, which
     * onUpdateComplete reads back.
     */
    private int updateType = -1;
    /**
     * Info of the running flow, kept so a cancelled immediate update can be started again with it.
     */
    private AppUpdateInfo updateInfo;
    /**
     * Callback of the session in progress. reportResult clears it, so it is called at most once
     * per session.
     */
    private UpdateResultCallback callback;


    public AppUpdateController(MainFragment host) {
        this(host, AppUpdateManagerFactory.create(RsSystemContext.getInstance().getContext()));
    }

    /**
     * With the given update manager (the Play Store's, or a test's FakeAppUpdateManager).
     */
    AppUpdateController(MainFragment host, AppUpdateManager appUpdateManager) {
        AppConfig.log("AppUpdateController()");
        this.host = host;
        this.appUpdateManager = appUpdateManager;
    }

    /**
     * Registered when a flow starts. Unregistered on a launch failure, on a result other than OK,
     * or on dispose. Only the DOWNLOADED status leads to the restart snackbar.
     */
    private InstallStateUpdatedListener stateListener = (InstallState state) -> {
        AppConfig.log("AppUpdateController.onStateUpdate(), state.status=" + state.installStatus());
        switch (state.installStatus()) {
            case InstallStatus.DOWNLOADED:
                break;
        }
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    };

    /**
     * "Restart" dialog snackbar
     */
    private void showUpdateSnackbar() {
        // A host with no activity throws NullPointerException on the view lookup, and that is only
        // logged, so a late download notice does not crash the app.
        try {
            Snackbar snackbar =
                    Snackbar.make(host.getActivity().findViewById(R.id.coordinatorLayout), LocaleManager.translate("YoWindow update has just been downloaded."), Snackbar.LENGTH_INDEFINITE);
            // completeUpdate installs the downloaded update and restarts the app, so the
            // indefinite snackbar stays until the user taps Restart.
            snackbar.setAction(LocaleManager.translate("Restart").toUpperCase(), view -> appUpdateManager.completeUpdate());
            snackbar.show();
        } catch (NullPointerException e) {
            AppConfig.logException(e);
        }
    }

    public void dispose() {
        AppConfig.log("AppUpdateController.dispose()");
        this.host = null;
        this.appUpdateManager.unregisterListener(this.stateListener);
        this.appUpdateManager = null;
    }

    /**
     * Shows the restart snackbar for a downloaded update and resumes an immediate update that is in progress.
     */
    void checkUpdateAvailability() {
        // Both checks run on the same fetched info and are independent. A finished download shows
        // the snackbar, and an immediate flow the developer started earlier is reopened as
        // IMMEDIATE.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar();
            }
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE);
            }
        });
    }

    public void showUpdateDialog() {
        String title = LocaleManager.translate("Download new version!");
        String text = LocaleManager.translate("You need to update YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setMessage(text).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title)
                .setPositiveButton(LocaleManager.translate("Update"), null);
        // Overrides the earlier setCancelable(true), so neither back nor an outside tap closes the
        // dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The listener is attached after show() because the button exists only then. Set this way,
        // it replaces the dialog's own click handling, so opening the website does not dismiss the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> this.host.openWebsite());
    }

    /**
     * @param updateType UpdateType#IMMEDIATE or UpdateType#FLEXIBLE
     */
    public void startUpdateSession(int updateType, UpdateResultCallback callback) {
        AppConfig.log("AppUpdateController.startUpdateSession(), updateType=" + updateType);
        // Stored before any check, so every failing path below except the API level check reports
        // to this callback through reportResult.
        this.callback = callback;

        // Play in-app updates need API 21. Older devices get an exception thrown to the caller
        // instead of a callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalStateException("App update is only available starting from API 21");
        }

        Task<AppUpdateInfo> infoTask = appUpdateManager.getAppUpdateInfo();
        infoTask.addOnSuccessListener((AppUpdateInfo info) -> {
            // Any availability other than UPDATE_AVAILABLE, including an update already in
            // progress, ends the session with an error.
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                AppConfig.log("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.updateAvailability());
                reportResult(new AppException("error", LocaleManager.translate("Error")));
                return;
            }
            if (!info.isUpdateTypeAllowed(updateType)) {
                AppConfig.logWarning("Update type is not allowed, updateType=" + updateType);
                reportResult(new AppException("error", LocaleManager.translate("Error")));
                return;
            }
            startUpdateFlow(info, updateType);
        });
        // No Play Store (or no update service): reported like an update that is not available.
        infoTask.addOnFailureListener((Exception e) -> {
            AppConfig.log("AppUpdateController.onInfoTaskFailure(), " + e);
            reportResult(new AppException("error", LocaleManager.translate("Error")));
        });
    }

    /**
     * Hands the result to the callback of the running session, if any, and ends the session.
     */
    private void reportResult(AppException ae) {
        // The callback is cleared before it runs. A session started from inside it is therefore
        // not wiped, and no result is delivered twice.
        UpdateResultCallback callback = this.callback;
        this.callback = null;
        if (callback != null) {
            callback.onResult(ae);
        }
    }

    private void startUpdateFlow(AppUpdateInfo updateInfo, int updateType) {
        AppConfig.log("AppUpdateController.startUpdateFlow(), updateType=" + updateType);
        Bundle eventPayload = new Bundle();
        RsSystemContext.getInstance().getAnalytics().logEvent("app_update_start_flow", eventPayload);
        try {
            // Stored before launching, so onUpdateComplete knows the type and can restart with the
            // same info. The listener is registered first, so install status updates reach it from
            // the start of the flow.
            this.updateType = updateType;
            this.updateInfo = updateInfo;
            FragmentActivity activity = this.host.getActivity();
            appUpdateManager.registerListener(this.stateListener);
            AppConfig.log("Before startUpdateFlowForResult()");
            appUpdateManager.startUpdateFlowForResult(updateInfo, updateType, activity, 18);
        } catch (IntentSender.SendIntentException e) {
            AppConfig.log("Exception...\n" + e);
            Crashlytics.logException(e);
            appUpdateManager.unregisterListener(this.stateListener);
            reportResult(new AppException("error", LocaleManager.translate("Error")));
            this.updateType = -1;
            this.updateInfo = null;
        }
    }

    void onUpdateComplete(int resultCode) {
        AppConfig.log("AppUpdateController.onUpdateComplete()");
        FragmentActivity activity = this.host.getActivity();
        // After OK the listener stays registered, so a flexible download can still show the
        // restart snackbar when it finishes.
        if (resultCode != Activity.RESULT_OK) {
            this.appUpdateManager.unregisterListener(this.stateListener);
        }
        // State is copied into locals and cleared before anything else runs, so a restart below
        // starts from a clean flow state.
        int updateType = this.updateType;
        AppUpdateInfo info = this.updateInfo;
        this.updateType = -1;
        this.updateInfo = null;
        // The callback receives null when the update went through, else an error; a flow resumed
        // by checkUpdateAvailability has no callback.
        reportResult(resultCode == Activity.RESULT_OK ? null : new AppException("error", LocaleManager.translate("Error")));
        if (resultCode == Activity.RESULT_OK) {
            AppConfig.log("ok");
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
            Bundle eventPayload = new Bundle();
            RsSystemContext.getInstance().getAnalytics().logEvent("app_update_success", eventPayload);
            return;
        }
        if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            AppConfig.log("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            Bundle eventPayload = new Bundle();
            RsSystemContext.getInstance().getAnalytics().logEvent("app_update_failed", eventPayload);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            AppConfig.log("Activity.RESULT_CANCELED");
            Bundle eventPayload = new Bundle();
            RsSystemContext.getInstance().getAnalytics().logEvent("app_update_cancelled", eventPayload);
            // A cancelled immediate update is started again with the saved info, and
            // startUpdateFlow registers the listener again. The callback has already received the
            // cancel error above.
            if (updateType == AppUpdateType.IMMEDIATE) {
                this.startUpdateFlow(info, updateType);
            }
        } else {
            AppConfig.log("Unexpected resultCode=" + resultCode);
        }
        // Reached for every result other than OK, including the cancelled case that restarts the
        // flow.
        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }

}
