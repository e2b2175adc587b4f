/*
 * Queues location info downloads as WorkManager unique work that needs a network connection. Each
 * download is run by LocationInfoDownloadWorker, with its input in a Data object. Coordinate
 * downloads share one unique name and replace each other. Updates by id get a name per location,
 * so different locations queue side by side. A pending flag for the coordinates download is set on
 * enqueue and cleared on cancel. An observer that start registers keeps the flag in step with
 * WorkManager, and start must be called once.
 */
package yo.host.job;

import android.content.Context;

import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import app.core.AppConfig;
import yo.host.Host;

/**
 * Runs location info downloads in the background through WorkManager (on the system's job
 * scheduler), so a download asked for while the app is in use still finishes when the app goes
 * away. One download by coordinates (the geo location) is kept at a time; downloads by id are
 * kept one per location.
 */
public class JobManager {
    static final String LOCATION_INFO_WORK = "location_info_download";
    /**
     * The location id is appended, e.g. "location_info_update_" + "abc" for id "abc", so a second
     * update for the same id replaces the first.
     */
    private static final String LOCATION_INFO_UPDATE_WORK = "location_info_update_";

    private final Context context;
    private final WorkManager scheduler;
    private boolean started;
    /**
     * Written directly by enqueue and cancel for an immediate answer, and overwritten by the
     * observer on each WorkManager report.
     */
    private boolean locationInfoDownloadPending;

    /**
     * Follows the coordinates download's work, including work queued by an earlier run of the
     * process, so isLocationInfoDownloadPending tells what WorkManager holds.
     */
    private final Observer<List<WorkInfo>> locationInfoWorkObserver = infos -> {
        boolean pending = false;
        for (WorkInfo info : infos) {
            // Any work whose state is not finished (enqueued, running, blocked) counts; an empty
            // list gives false.
            if (!info.getState().isFinished()) pending = true;
        }
        locationInfoDownloadPending = pending;
    };

    public JobManager() {
        context = Host.getInstance().getContext();
        scheduler = createScheduler(context);
    }

    private static WorkManager createScheduler(Context context) {
        try {
            // getInstance throws IllegalStateException when WorkManager is not initialized; the
            // error is logged and null is kept, so getScheduler can return null.
            return WorkManager.getInstance(context);
        } catch (IllegalStateException e) {
            // WorkManager could not be initialized in this process.
            AppConfig.logError("JobManager: no scheduler, " + e.getMessage());
            return null;
        }
    }

    public WorkManager getScheduler() {
        return scheduler;
    }

    public void start() {
        // A second call throws; the observer is registered once and never removed.
        if (started) {
            throw new IllegalStateException("JobManager already started");
        }
        started = true;
        scheduler.getWorkInfosForUniqueWorkLiveData(LOCATION_INFO_WORK).observeForever(locationInfoWorkObserver);
    }

    /**
     * Downloads the info of a known location again (forced), e.g. after its digest changed.
     */
    public void requestLocationInfoUpdate(String locationId, String clientItem) {
        Data data = new Data.Builder()
                .putString(LocationInfoDownloadWorker.KEY_LOCATION_ID, locationId)
                .putString(LocationInfoDownloadWorker.KEY_CLIENT_ITEM, clientItem)
                .build();
        // REPLACE cancels any work still queued or running under this location's name and queues
        // this request.
        scheduler.enqueueUniqueWork(LOCATION_INFO_UPDATE_WORK + locationId, ExistingWorkPolicy.REPLACE, createRequest(data));
    }

    /**
     * Downloads the info of the place at the coordinates; the geo location monitor gets it. A new
     * call replaces a download still pending.
     */
    public void downloadLocationInfo(double latitude, double longitude, String clientItem) {
        Data data = new Data.Builder()
                .putDouble(LocationInfoDownloadWorker.KEY_LATITUDE, latitude)
                .putDouble(LocationInfoDownloadWorker.KEY_LONGITUDE, longitude)
                .putString(LocationInfoDownloadWorker.KEY_CLIENT_ITEM, clientItem)
                .build();
        // Set before enqueueing, so a check right after this call already sees true.
        locationInfoDownloadPending = true;
        scheduler.enqueueUniqueWork(LOCATION_INFO_WORK, ExistingWorkPolicy.REPLACE, createRequest(data));
    }

    public boolean isLocationInfoDownloadPending() {
        return locationInfoDownloadPending;
    }

    public void cancelLocationInfoDownload() {
        // Cleared at once; the observer then sees cancelled work, which counts as finished.
        locationInfoDownloadPending = false;
        scheduler.cancelUniqueWork(LOCATION_INFO_WORK);
    }

    private static OneTimeWorkRequest createRequest(Data data) {
        // Both kinds of download wait until some network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        return new OneTimeWorkRequest.Builder(LocationInfoDownloadWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
    }
}
