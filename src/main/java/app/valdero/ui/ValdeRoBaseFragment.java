/*
 * Base for the fragments that edit and save a landscape photo. It binds to its hosting activity
 * for the accept listener and progress view. When its view is created, it either asks the data
 * holder to load the photo data behind a progress indicator or posts delivery of data already
 * held. Saving runs through a storage check: the permission wizard plus an optional migration
 * under scoped storage, or the runtime write permission otherwise. It then checks for an existing
 * file, asks before overwriting and calls the data holder's save, which ends in onLandscapeSaved.
 * Hints fade in over a parent view and are hidden by handler tasks keyed to the time each hint was
 * shown.
 */
package app.valdero.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.documentfile.provider.DocumentFile;

import java.util.Map;

import app.valdero.data.ValdeRoDataHolder;
import app.valdero.util.DebugLog;
import app.valdero.util.WindowUtils;
import framework.core.ActivityResultHandler;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.i18n.LocaleManager;

import yo.app.R;
import yo.host.Host;
import yo.host.StoragePermissionWizard;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.actionmode.LandscapeMigrationController;
import yo.host.ui.landscape.organizer2.ObserveOnceLiveData;
import yo.host.ui.landscape.selection.state.ToggleOption;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.EraserPhotoData;
import yo.valdero.core.LandscapeFileLocator;
import yo.valdero.ui.view.ProgressView;
import yo.valdero.ui.view.TransientNotification;

public abstract class ValdeRoBaseFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, LandscapeFileLocator.Listener {

    /**
     * Tag passed to every DebugLog call in this class; each subclass supplies it through the
     * constructor.
     */
    protected final String logTag;

    /**
     * Read from the "arg_finish_on_exit" argument in onCreate; stays false when the fragment has
     * no arguments.
     */
    private boolean finishOnExit;

    /**
     * Read from the "arg_save_on_exit" argument in onCreate; stays false when the fragment has no
     * arguments.
     */
    private boolean saveOnExit;

    /**
     * Created in onCreate, so it is null before then. It runs the posted photo data delivery and
     * the delayed hint-hiding tasks.
     */
    private Handler handler;

    /**
     * Non-null only while a dialog is showing, which keeps showProgressDialog from stacking a
     * second dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Time the latest hint was shown, or 0 after hideToast; a ToastHideTask hides only the hint
     * whose time still matches.
     */
    private long toastShownAt;

    /**
     * The hint currently shown, or null when none is showing.
     */
    private View notificationView;

    /**
     * Fed by the migration controller; its enabled flag shows the progress indicator and its
     * disabled flag hides it.
     */
    private ObserveOnceLiveData<ToggleOption> photoDataState;
    private OnAcceptListener listener;
    /**
     * Created in onCreate and set to null in onDestroy; the save path uses it to migrate
     * landscapes and then continue.
     */
    private LandscapeMigrationController photoDataLoader;

    /**
     * Taken from the hosting ValdeRoActivity on attach; when it is null, progress falls back to a
     * ProgressDialog.
     */
    private ProgressView progressView;
    /**
     * True only for an instance rebuilt from a bundle that carries the flag written in
     * onSaveInstanceState.
     */
    private boolean restored;
    private boolean landscapeUpdated;
    private final StoragePermissionWizard permissionHelper;
    private ActivityResultHandler activityResultHelper;
    private PermissionRequest pendingPermissionRequest;
    /**
     * Carries the force flag across the asynchronous wizard round trip, because the wizard's
     * result listener has no other access to it.
     */
    private boolean pendingSaveForce;

    /**
     * The wizard shares activityResultHelper, so results forwarded from onActivityResult reach it.
     * Its result listener is added once per instance, here.
     */
    public ValdeRoBaseFragment(String tag) {
        logTag = tag;
        activityResultHelper = new ActivityResultHandler(11);
        permissionHelper = new StoragePermissionWizard(this, activityResultHelper);
        // Any result other than OK makes saveLandscapeIfNeeded return without saving.
        permissionHelper.resultSignal.add(result -> saveLandscapeIfNeeded(result == StoragePermissionWizard.StoragePermissionResult.OK, pendingSaveForce));
    }

    /**
     * Runs from a posted task when the data was already held at view creation; it does nothing if
     * the activity is gone or holds no data.
     */
    private void deliverPhotoData() {
        EraserPhotoData data = getPhotoData();
        if (data != null) {
            onPhotoDataLoaded(data);
        }
    }

    /**
     * Called after a migration has finished. If the current landscape's id is in the map of moved
     * files, its path becomes the moved document's Uri; otherwise the path is left unchanged.
     */
    private void updateDocumentUri() {
        EraserPhotoData data = getPhotoData();
        Map<String, MoveLandscapesToPermittedStorageTask.MovedEntry> photoDataUriMap = photoDataLoader.getMigratedFiles();
        String photoDataId = data.photoDiscovery.getId();
        if (!photoDataUriMap.containsKey(photoDataId)) {
            return;
        }
        Uri documentUri = photoDataUriMap.get(photoDataId).document.getUri();
        DebugLog.info(logTag, "updatePhotoDataUriAfterMigration: setting document path to %s", documentUri.toString());
        data.setLandscapePath(documentUri);
    }

    /**
     * Used when scoped storage is off. A grant goes straight to the overwrite check. A denial
     * shows the rationale, whose Retry button calls this method again with the same force flag.
     */
    private void requestStoragePermission(final boolean force) {
        requestPermission(
                granted -> {
                    if (!granted) {
                        showPermissionRationale(force);
                        return;
                    }
                    confirmOverwriteAndSave(force);
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
    }

    /**
     * Whether the photo data has to be requested when the view is created.
     */
    protected boolean requiresPhotoData() {
        // A load is needed when there is no data, when the data is premium, or when showEvent is
        // missing. For example, non-premium data with showEvent set gives false, so onViewCreated
        // posts delivery of that data instead of loading it.
        EraserPhotoData data = getPhotoData();
        return data == null || data.isPremium() || data.showEvent == null;
    }

    protected void updateActionBarTitle() {
        // Throws ClassCastException if the activity is not an AppCompatActivity; a null activity
        // passes the cast and is caught by the check below.
        AppCompatActivity a = (AppCompatActivity) getActivity();
        if (a == null || a.getSupportActionBar() == null) {
            return;
        }
        a.getSupportActionBar().setTitle(getActionBarTitle());
    }

    protected abstract String getActionBarTitle();

    protected boolean isFinishOnExit() {
        return finishOnExit;
    }

    protected boolean isSaveOnExit() {
        return saveOnExit;
    }

    /**
     * Prefers the activity's progress view and uses a dialog only when no view was found on
     * attach.
     */
    protected void showProgress() {
        DebugLog.info(logTag, "showProgress");
        if (this.progressView != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    protected void showProgressDialog() {
        FragmentActivity a = this.getActivity();
        // Without an activity, or while a dialog already exists, nothing is shown.
        if (a != null && this.progressDialog == null) {
            ProgressDialog d = this.progressDialog = new ProgressDialog(a);
            d.setMessage(LocaleManager.translate("Please wait..."));
            d.setCancelable(false);
            d.setIndeterminate(true);
            d.show();
        }
    }

    protected void showProgressView() {
        FrameLayout view = this.progressView;
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        ProgressBar progressBar = this.progressView.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        TextView progressText = this.progressView.findViewById(R.id.progress_text);
        progressText.setText(LocaleManager.translate("Please wait..."));
    }

    @Override
    public void onBackStackChanged() {
        // Only a visible fragment retitles the action bar, so fragments hidden on the back stack
        // do not overwrite the title.
        if (isVisible()) {
            updateActionBarTitle();
        }
    }

    public void updateSystemBars(boolean isVisible) {
        // Subclasses turn this off by overriding shouldApplyWindowInsets; otherwise the activity's
        // decor view gets the requested bar visibility.
        if (shouldApplyWindowInsets()) {
            WindowUtils.setSystemBars(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), isVisible, false);
        }
    }

    protected boolean shouldApplyWindowInsets() {
        return true;
    }

    protected OnAcceptListener getListener() {
        return this.listener;
    }

    public HostNavigator getHostNavigator() {
        // Returns null when the activity is detached or does not implement the interface.
        return (getActivity() instanceof HostNavigator) ? ((HostNavigator) getActivity()) : null;
    }

    public PreferencesHost getPreferencesHost() {
        return (getActivity() instanceof PreferencesHost) ? ((PreferencesHost) getActivity()) : null;
    }

    protected EraserPhotoData getPhotoData() {
        FragmentActivity activity = this.getActivity();
        // Returns null when detached or when the activity is not a data holder; getDataHolder
        // throws in the second case instead.
        if (activity != null && activity instanceof ValdeRoDataHolder) {
            return ((ValdeRoDataHolder) activity).getEraserPhotoData();
        }
        return null;
    }

    /**
     * Throws ClassCastException naming the activity class when it does not implement
     * ValdeRoDataHolder.
     */
    public synchronized ValdeRoDataHolder getDataHolder() {
        // A null activity passes the cast, so this returns null while detached.
        Object activity = getActivity();
        try {
            return (ValdeRoDataHolder) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement ValdeRoDataHolder");
        }
    }

    public boolean isProgressShowing() {
        // Looks only at the progress view's visibility.
        if (isProgressViewVisible()) {
            return true;
        }

        return false;
    }

    public boolean isLandscapeUpdated() {
        return landscapeUpdated;
    }

    protected void hideToast() {
        // Setting this to zero makes any pending ToastHideTask do nothing.
        toastShownAt = 0;
        if (this.notificationView != null) {
            DebugLog.debug(logTag, "hideToast");
            final View view = this.notificationView;
            Animation outAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
            outAnimation.setDuration(500);
            outAnimation.setInterpolator(new LinearInterpolator());
            outAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE, so the notification keeps its layout space after
                    // fading out.
                    view.setVisibility(View.INVISIBLE);
                }
            });
            view.startAnimation(outAnimation);


            // Cleared right away, before the fade ends, so a new hint can be shown while the old
            // one is still fading.
            this.notificationView = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the shared handler, which serves the storage permission
        // wizard.
        activityResultHelper.handleResult(requestCode, resultCode, data);
    }

    /**
     * The hosting activity must implement OnAcceptListener and be a ValdeRoActivity; otherwise a
     * ClassCastException is thrown while attaching.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (OnAcceptListener) activity;
            // Adds this fragment as a back-stack listener for title updates; onDetach removes it.
            this.getFragmentManager().addOnBackStackChangedListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAcceptListener");
        }

        // Throws ClassCastException when the activity is not a ValdeRoActivity.
        ValdeRoActivity a = (ValdeRoActivity) this.getActivity();
        this.progressView = a.getProgressView();
    }

    @Override
    public void onDetach() {
        this.getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        DebugLog.debug(logTag, "onCreate: state=%s", state);

        // Created on the thread running onCreate, so posted tasks run on that thread's looper.
        this.handler = new Handler();

        Bundle arguments = getArguments();
        if (arguments != null) {
            this.saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
            this.finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
        }
        // The flag is put into the saved state by onSaveInstanceState, so only a recreated
        // instance sees it.
        this.restored = state != null && state.getBoolean("extra_restored", false);

        photoDataState = new ObserveOnceLiveData<>();
        // Observed with the fragment as lifecycle owner; the enabled flag chooses between showing
        // and hiding progress.
        photoDataState.observe(this, option -> {
            if (option.enabled) {
                showProgress();
            } else {
                hideProgress();
            }
        });
        photoDataLoader = new LandscapeMigrationController();
        // Links the loader to the progress state, so a migration shows and hides progress through
        // the observer above.
        photoDataLoader.setProgressViewState(photoDataState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onDestroy() {
        DebugLog.debug(logTag, "onDestroy");

        // The loader is asked to cancel any migration before its reference is dropped.
        photoDataLoader.cancelMigration();
        photoDataLoader = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.debug(logTag, "onDestroyView");
        // Runs the subclass recycle hook, then hides progress so no dialog or visible progress
        // view is left after the view is gone.
        recycle();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results arriving with no pending request are ignored.
        if (pendingPermissionRequest == null) {
            return;
        }

        // Results that do not include the pending request's permission are ignored.
        if (!Utils.containsString(permissions, pendingPermissionRequest.permissions)) {
            return;
        }

        if (pendingPermissionRequest.requestCode == requestCode) {
            // Only the first grant result is read; requestPermission always asks for a one-element
            // array.
            final boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingPermissionRequest.callback.onPermissionResult(isGranted);
            // Cleared after use, so a repeated result is not delivered twice.
            pendingPermissionRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.info(logTag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        DebugLog.debug(logTag, "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        // Read back in onCreate of the recreated instance, which sets restored to true.
        outState.putBoolean("extra_restored", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.debug(logTag, "onStart");
    }

    @Override
    public void onStop() {
        DebugLog.debug(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean requiresPhotoData = requiresPhotoData();
        DebugLog.info(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
        if (requiresPhotoData) {
            loadPhotoData();
        } else {
            // Posted instead of called directly, so onPhotoDataLoaded runs after onViewCreated,
            // including a subclass's code after its super call, has returned.
            handler.post(() -> deliverPhotoData());
        }
        WindowUtils.setSystemBars(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), shouldApplyWindowInsets(), false);
    }

    protected void hideProgress() {
        // Both are hidden, because either the view or the dialog may be showing.
        DebugLog.info(logTag, "hideProgress");
        if (this.progressView != null) {
            hideProgressView();
        }
        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog == null) {
            return;
        }
        progressDialog.cancel();
        this.progressDialog = null;
    }

    protected void hideProgressView() {
        FrameLayout view = this.progressView;
        if (view == null) {
            return;
        }
        view.setVisibility(View.GONE);
    }

    protected boolean isProgressViewVisible() {
        FrameLayout view = this.progressView;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * Called after a successful save; subclasses extend it to react to the update.
     */
    protected void onUpdateFinished() {
        hideProgress();
    }

    /**
     * Hook that runs in onDestroyView before progress is hidden; the base version only logs.
     */
    protected void recycle() {
        DebugLog.debug(logTag, "recycle");
    }

    public final void loadPhotoData() {
        // Every load from this method uses request id 0.
        final int requestId = 0;
        requestPhotoData(requestId);
    }

    /**
     * The base version hides the progress shown by requestPhotoData; a subclass override that
     * skips super leaves that progress showing.
     */
    public void onPhotoDataLoaded(EraserPhotoData data) {
        DebugLog.info(logTag, "onPhotoDataLoaded");
        hideProgress();
    }

    protected void saveLandscape(boolean force) {
        // Scoped storage uses the landscape manager and wizard; otherwise the runtime write
        // permission is requested.
        if (AppConfig.useScopedStorage) {
            checkStorageAndSave(force);
        } else {
            requestStoragePermission(force);
        }
    }

    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) this.getActivity();
    }

    private void checkStorageAndSave(boolean force) {
        // Available storage goes straight to the overwrite check; otherwise the wizard runs and
        // its result resumes the save.
        if (Host.getInstance().getModel().getLandscapeManager().isAvailable()) {
            confirmOverwriteAndSave(force);
        } else {
            // The listener registered in the constructor receives the result, which decides
            // whether saving continues.
            pendingSaveForce = force;
            permissionHelper.start(StoragePermissionWizard.StoragePermissionMode.SAVE_LANDSCAPE);
        }
    }

    public Handler getHandler() {
        return this.handler;
    }

    protected void setLandscapeUpdated(boolean value) {
        landscapeUpdated = value;
    }

    private void saveLandscapeIfNeeded(boolean isWritable, boolean force) {
        if (!isWritable) {
            return;
        }

        // When landscapes must be moved first, the save waits for the loader's finished signal. It
        // then points the data at the moved document and continues. addOnce keeps a later signal
        // from saving again.
        if (MoveLandscapesToPermittedStorageTask.shouldMoveLandscapes(getActivity())) {
            photoDataLoader.finishedSignal.addOnce(isDone -> {
                updateDocumentUri();
                confirmOverwriteAndSave(force);
            });
            photoDataLoader.migrateToStorage();
        } else {
            confirmOverwriteAndSave(force);
        }
    }

    /**
     * With force set, the existence check and dialog are skipped and saving starts at once.
     * Without force, the data must be a new landscape or an IllegalStateException is thrown. The
     * existence check uses the repository on legacy storage, or a filename lookup in the "my"
     * directory under scoped storage. An existing landscape opens an overwrite dialog whose Yes
     * button saves and whose Cancel button does nothing.
     */
    private void confirmOverwriteAndSave(boolean force) {
        boolean landscapeExists = false;
        EraserPhotoData photoDataObj = getDataHolder().getEraserPhotoData();
        if (!force) {
            LandscapeInfo info = getDataHolder().getEraserPhotoData().photoDiscovery;
            boolean isNewLandscape = photoDataObj.isNewLandscape();
            if (!isNewLandscape) throw new IllegalStateException("It is NOT a new landscape");
            boolean scopedStorage = AppConfig.useScopedStorage;
            if (!scopedStorage) {
                landscapeExists = getDataHolder().getRepository().existsLandscape(photoDataObj, 1);
            } else {
                DocumentFile documentFile = Host.getInstance().getModel().getLandscapeManager().getDir("my");
                if (documentFile == null) {
                    Activity a = getActivity();
                    // Without the "my" directory the save is dropped after an error toast.
                    Toast.makeText(a, LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                String filename = LandscapeFileLocator.getFileName(info);
                landscapeExists = documentFile.findFile(filename) != null;
            }
            if (landscapeExists) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle(LocaleManager.translate("Landscape"));
                    String landscapeName = info.getManifest().getName();
                    String message = LocaleManager.format("The landscape \"{0}\" already exists. Overwrite it?", landscapeName);
                    builder.setMessage(message);
                    builder.setPositiveButton(LocaleManager.translate("Yes"), (dialogInterface, i) -> {
                        showProgress();
                        getDataHolder().save(isSaved -> onLandscapeSaved(isSaved));
                    });
                    builder.setNegativeButton(LocaleManager.translate("Cancel"), (dialogInterface, i) -> {

                    });
                    builder.setCancelable(true);
                    builder.show();
                }
                // Returns after an existing landscape is found, so without an activity neither a
                // dialog nor a save happens.
                return;
            }
        }
        // Progress stays up until onLandscapeSaved hides it from the save callback.
        showProgress();
        getDataHolder().save(isSaved -> onLandscapeSaved(isSaved));
    }

    /**
     * Passed as the second argument to the data holder's load call in requestPhotoData.
     */
    public abstract boolean getPhotoDataKey();

    public void requestPhotoData(int requestId) {
        DebugLog.info(logTag, "requestPhotoData");
        // Shown before loading; the default onPhotoDataLoaded hides it again.
        showProgress();
        ValdeRoDataHolder dataHolder = getDataHolder();
        dataHolder.load(requestId, getPhotoDataKey(), data -> {
            DebugLog.info(logTag, "onRequestFinished");
            onPhotoDataLoaded(data);
        });
    }

    public void showPermissionRationale(boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        String title = LocaleManager.translate(LocaleManager.translate("New landscape"));
        builder.setMessage(LocaleManager.translate("YoWindow requires a permission to store the landscape before using it.")).setCancelable(true).setTitle(title).setNegativeButton(LocaleManager.translate("Cancel"), (dialogInterface, i) -> {

        }).

                setPositiveButton(LocaleManager.translate("Retry"), (dialogInterface, i) -> requestStoragePermission(force));
        // Cancel only closes the dialog; Retry repeats the permission request with the same force
        // flag.
        builder.create().show();
    }

    @Override
    public void onLandscapeSaved(boolean success) {
        // Hidden first, so progress ends on both success and failure.
        hideProgress();
        if (!success) {
            String message = LocaleManager.translate("Error");
            Activity activity = this.getActivity();
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (success) {
            // Records the update in the host's preferences and locally, then runs the
            // onUpdateFinished hook.
            this.getPreferencesHost().putBoolean("param_landscape_updated", true);
            setLandscapeUpdated(true);
            onUpdateFinished();
        }
    }

    protected void showHintForDuration(ViewGroup parent, String message, long duration) {
        // A hint that this fragment hides again after the given number of milliseconds.
        showHintInternal(parent, message, false, duration);
    }

    protected void showHint(ViewGroup parent, String message) {
        // A duration of -1 schedules no hide task, so only a later hint or hideToast removes it
        // here.
        showHintInternal(parent, message, false, -1);
    }

    /**
     * Reuses the first child of parent as the notification, or inflates one when parent is empty.
     * That child must be a TransientNotification, or the cast throws ClassCastException.
     */
    protected void showHintInternal(ViewGroup parent, String message, boolean pinned, long duration) {
        DebugLog.debug(logTag, "showHint: message=%s", message);

        if (this.notificationView != null) {
            // Fades out the previous hint and resets the timestamp before the new one replaces it.
            hideToast();
        }

        Activity a = this.getActivity();
        if (a == null) {
            return;
        }

        TransientNotification notification;
        int count = parent.getChildCount();
        if (count == 0) {
            LayoutInflater inflater =

                    (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            notification = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, parent, false);
            parent.addView(notification);
        } else {
            notification = (TransientNotification) parent.getChildAt(0);
        }

        TextView textView = notification.findViewById(R.id.message);
        textView.setText(message);

        View view = this.notificationView = notification;

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        TransientNotification toast = notification;
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Both helpers in this class pass false, which gives the timed style; subclasses
                // calling this method directly may pin.
                if (pinned) {
                    toast.showPinned();
                } else {
                    toast.showTimed();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        notification.startAnimation(animation);

        // For example, hint A shown at t=1000 with duration 3000 queues a task for t=1000. Hint B
        // shown at t=2000 sets the stamp to 2000, so A's task at t=4000 finds no match and leaves
        // B showing.
        long now = System.currentTimeMillis();
        toastShownAt = now;
        // A zero or negative duration queues no hide task.
        if (duration > 0) {
            this.handler.postDelayed(new ToastHideTask(now), duration);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(PermissionCallback callback, final String permissions, int requestCode) {
        // Below API 23, permissions are granted at install, so the callback gets true at once.
        if (Build.VERSION.SDK_INT < 23){
            callback.onPermissionResult(true);
            return;
        }
        
        // An already granted permission also answers true at once, without a dialog.
        if(getActivity().checkSelfPermission(permissions)== PackageManager.PERMISSION_GRANTED){
            callback.onPermissionResult(true);
            return;
        }

        // Replaces any earlier pending request; only the latest callback can receive a result.
        pendingPermissionRequest = new PermissionRequest(requestCode, callback, permissions);
        requestPermissions(new String[]{permissions},requestCode);
    }
    
    /**
     * Callback given the grant outcome, either at once or from onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        void onPermissionResult(boolean result);

    }

    /**
     * Holds one requested permission with its request code and callback until
     * onRequestPermissionsResult matches them.
     */
    private class PermissionRequest {
        private PermissionCallback callback;
        private final String permissions;
        private int requestCode;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permissions){
            this.callback = callback;
            this.requestCode = requestCode;
            this.permissions = permissions;
        }
    }
    
    /**
     * Delayed task that hides a hint only if no newer hint replaced it and no hideToast ran in
     * between.
     */
    private class ToastHideTask implements Runnable {

        private long toastTime;

        private ToastHideTask(long toastTime) {
            this.toastTime = toastTime;
        }

        @Override
        public void run() {
            if (toastShownAt == toastTime && notificationView != null) {
                hideToast();
            }
        }
    }
}
