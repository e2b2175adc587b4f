/*
 * Starts one MoveLandscapesToPermittedStorageTask, mirrors its running state in a LiveData toggle
 * and keeps the moved entries once it finishes. setProgressViewState must be called before
 * migrateToStorage, which otherwise throws. When the task's finish signal fires, the toggle goes
 * off, migratedFiles is replaced by the task's moved entries, the task reference is cleared and
 * finishedSignal is dispatched. cancelMigration removes that listener, so none of these steps
 * happen afterwards.
 */
package yo.host.ui.landscape.actionmode;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import app.signal.Signal;

import rs.lib.util.Utils;

import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.selection.state.ToggleOption;

/**
 * Runs moving of landscapes to the permitted storage and reports its progress.
 */
public final class LandscapeMigrationController {
    /**
     * Dispatched with a null payload after each migration that finishes without being cancelled.
     */
    public final Signal<Object> finishedSignal = new Signal<>();
    /**
     * Empty until the first migration finishes; each finish replaces the map rather than merging
     * into it.
     */
    private Map<String, ? extends MoveLandscapesToPermittedStorageTask.MovedEntry> migratedFiles = new HashMap<>();
    /**
     * Non-null only while a migration is running and has not been cancelled.
     */
    private MoveLandscapesToPermittedStorageTask migrationTask;
    private MutableLiveData<ToggleOption> myProgressViewState;

    /**
     * Used by the finish listener to reach the toggle; throws when setProgressViewState was never
     * called.
     */
    public static final MutableLiveData access$getMyProgressViewState$p(LandscapeMigrationController landscapeMigrationController) {
        MutableLiveData<ToggleOption> viewState = landscapeMigrationController.myProgressViewState;
        if (viewState != null) {
            return viewState;
        }
        Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
        throw null;
    }

    public final Map<String, MoveLandscapesToPermittedStorageTask.MovedEntry> getMigratedFiles() {
        return (Map<String, MoveLandscapesToPermittedStorageTask.MovedEntry>) this.migratedFiles;
    }

    public final void migrateToStorage() {
        AppConfig.logInfo("LandscapeMigrationController", "migrateToStorage", new Object[0]);
        // Only one migration may run at a time; a second call while migrationTask is set fails
        // this assertion.
        Utils.assertNull(this.migrationTask, "Ouch!");
        Utils.drainQueue();
        MutableLiveData<ToggleOption> viewState = this.myProgressViewState;
        if (viewState != null) {
            // The toggle goes on before the task starts, so the progress view shows immediately.
            viewState.setValue(ToggleOption.on);
            final MoveLandscapesToPermittedStorageTask moveLandscapesToPermittedStorageTask = new MoveLandscapesToPermittedStorageTask();
            // addOnce removes the listener after its first dispatch.
            moveLandscapesToPermittedStorageTask.onFinishSignal.addOnce(new Listener<Event>() {
                @Override
                public void onEvent(Event event) {
                    LandscapeMigrationController.access$getMyProgressViewState$p(LandscapeMigrationController.this).setValue(ToggleOption.off);
                    LandscapeMigrationController landscapeMigrationController = LandscapeMigrationController.this;
                    Map<String, MoveLandscapesToPermittedStorageTask.MovedEntry> movedEntries = moveLandscapesToPermittedStorageTask.getMovedEntries();
                    Intrinsics.checkNotNullExpressionValue(movedEntries, "task.migratedFiles");
                    landscapeMigrationController.setMigratedFiles(movedEntries);
                    LandscapeMigrationController.access$setMigrationTask$p(LandscapeMigrationController.this, null);
                    LandscapeMigrationController.this.finishedSignal.dispatch((Object) null);
                }
            });
            // Stored before start() so that cancelMigration can reach the task while it runs.
            this.migrationTask = moveLandscapesToPermittedStorageTask;
            moveLandscapesToPermittedStorageTask.start();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
        throw null;
    }

    public static final void access$setMigrationTask$p(LandscapeMigrationController landscapeMigrationController, MoveLandscapesToPermittedStorageTask task) {
        landscapeMigrationController.migrationTask = task;
    }

    public final void cancelMigration() {
        // Only the finish listeners are removed and the reference dropped. Nothing here stops the
        // task, and the toggle, migratedFiles and finishedSignal are left as they are.
        Task2 task = this.migrationTask;
        if (task != null) {
            app.event.Signal<Event> signal = null;
            if (task != null) {
                signal = task.onFinishSignal;
            }
            if (signal != null) {
                signal.clear();
            }
            this.migrationTask = null;
        }
    }

    /**
     * Must be called before migrateToStorage; the controller writes on/off into this LiveData.
     */
    public final void setProgressViewState(MutableLiveData<ToggleOption> viewState) {
        Intrinsics.checkNotNullParameter(viewState, "viewState");
        this.myProgressViewState = viewState;
    }

    /**
     * Called by the finish listener with the task's moved entries, replacing the previous map.
     */
    public final void setMigratedFiles(Map<String, ? extends MoveLandscapesToPermittedStorageTask.MovedEntry> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.migratedFiles = map;
    }
}
