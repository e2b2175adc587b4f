/*
 * Runs one location info download as WorkManager work, reading its id, coordinates and client item
 * from the Data that JobManager builds. startWork returns a future at once and completes it later.
 * It asks the host to load, waits for the host's work to finish, and then starts a
 * LocationInfoDownloadTask. The task's finish sets the work result: cancelled, retry on error, or
 * success, and a coordinates download also passes its info to the geo location monitor.
 */
package yo.host.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.AppConfig;
import kotlin.Unit;
import yo.host.Host;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.IGeoLocationMonitor;

/**
 * JobManager's work: downloads one location's info, by id or by coordinates, once the host has
 * loaded. A download by coordinates hands the info to the geo location monitor, as the foreground
 * downloader does. A failed download is retried by WorkManager.
 */
public class LocationInfoDownloadWorker extends ListenableWorker {
    private static final String TAG = "LocationInfoDownloadWorker";
    static final String KEY_LOCATION_ID = "locationId";
    static final String KEY_LATITUDE = "latitude";
    static final String KEY_LONGITUDE = "longitude";
    /**
     * Keys shared with JobManager's builders; it puts either an id or coordinates, so a null id
     * here means a coordinates request.
     */
    static final String KEY_CLIENT_ITEM = "clientItem";

    public LocationInfoDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // startWork runs on the main thread, where the host loads.
            Host host = Host.getInstance();
            host.requestLoad(() -> host.runAfterWorkFinished(() -> {
                startDownload(completer);
                return Unit.INSTANCE;
            }));
            // The returned value only labels the future for debugging; the result arrives later
            // through the completer.
            return TAG;
        });
    }

    private void startDownload(CallbackToFutureAdapter.Completer<Result> completer) {
        Data input = getInputData();
        String locationId = input.getString(KEY_LOCATION_ID);
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        if (locationId == null) {
            // Coordinates are read only when no id is given; a missing value becomes NaN, and both
            // are narrowed to float.
            request.setCoordinates((float) input.getDouble(KEY_LATITUDE, Double.NaN), (float) input.getDouble(KEY_LONGITUDE, Double.NaN));
        }
        // Both flags are set for either kind of request.
        request.setForceUpdate(true);
        request.setBackground(true);
        request.clientItem = input.getString(KEY_CLIENT_ITEM);
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, lm);
        task.setName("LocationInfoDownloadTask from JobManager");
        task.onFinishSignal.addOnce(e -> {
            // Cancellation is checked before the error, so a cancelled task never asks for a
            // retry.
            if (task.isCancelled()) {
                completer.setCancelled();
                return;
            }
            if (task.getError() != null) {
                AppConfig.log(TAG, "download failed: " + task.getError());
                // retry has WorkManager run this work again later with the same input Data.
                completer.set(Result.retry());
                return;
            }
            IGeoLocationMonitor monitor = lm.getGeoLocationMonitor();
            // Only coordinate downloads reach the monitor, and only when it is the Google monitor;
            // updates by id, and other monitors, just succeed.
            if (locationId == null && monitor instanceof GoogleGeoLocationMonitor) {
                ((GoogleGeoLocationMonitor) monitor).onLocationInfoKnown(request.getLatitude(), request.getLongitude(), task.getInfo());
            }
            completer.set(Result.success());
        });
        task.start();
    }
}
