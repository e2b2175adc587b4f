/*
 * Decides which one-off migration tasks the host runs and appends them, in order, to a given
 * composite task. Each task is gated on the edition, the platform level, the last stored version
 * code, a done flag in host preferences or the landscape storage state. Only the provider id
 * migration is added on every call.
 */
package yo.host.migration;

import android.content.Context;
import android.os.Build;

import app.core.RsSystemContext;
import task.CompositeTask;
import app.task.BackgroundTask;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.settings.HostPreferences;

public class MigrationTaskBuilder {
    private Context appContext = RsSystemContext.getInstance().getContext();

    public MigrationTaskBuilder() {
    }

    public void addTasks(CompositeTask tasks) {
        // All four must hold: unlimited edition, a platform below Q, a last version code under
        // 694, and the migrated flag still false. The task's doFinish sets that flag, so once the
        // task finishes it is not added again.
        if (yo.host.model.HostModel.edition == HostModel.Edition.UNLIMITED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                HostPreferences.getLastVersionCode() < 694 &&
                !HostPreferences.getBoolean("unlimited_landscape_references_migrated", false)) {
            tasks.add(new UnlimitedLandscapeReferencesRenameTask());
        }
        if (HostPreferences.getLastVersionCode() < 655) {
            if (!HostPreferences.getBoolean("weather_database_droped", false)) {
                // Deletes the weather database together with its shared-memory and write-ahead log
                // files. It then sets the flag so that later starts skip this step.
                tasks.add(new BackgroundTask() {
                    @Override
                    protected void doRun() {
                        appContext.getDatabasePath("weather.db").delete();
                        appContext.getDatabasePath("weather.db-shm").delete();
                        appContext.getDatabasePath("weather.db-wal").delete();
                        HostPreferences.setBoolean("weather_database_droped", true);
                    }
                });
            }
        }
        tasks.add(new ProviderIdMigrationTask());
        // The move is added only while shouldMoveLandscapes holds, and that check includes the
        // moved flag that the task itself sets.
        boolean moveLandscapeTaskNeeded = MoveLandscapesToPermittedStorageTask.shouldMoveLandscapes(appContext) && Host.getInstance().getModel().getLandscapeManager().isAvailable();
        if (moveLandscapeTaskNeeded) {
            tasks.add(new MoveLandscapesToPermittedStorageTask());
        }
    }
}
