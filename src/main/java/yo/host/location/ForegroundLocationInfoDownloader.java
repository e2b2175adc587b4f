/*
 * Turns an Android location fix into a downloaded location-info record while the app runs, and
 * retries after errors. download() records the fix, registers a connectivity receiver and a
 * session-tracker listener, then startLoad() builds a task whose finish event goes to
 * infoLoadListener. On success the coordinates and info go to the geo-location monitor and are
 * stored for the short-distance check, and everything is unregistered. On error the scheduler
 * starts, and its runnable reloads the same fix. A reconnection or a move to the background can
 * start a load early, and release() must be the last call.
 */
package yo.host.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.AppConfig;
import app.core.Scheduler;
import support.core.CrashReporter;
import support.core.Logger;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.DateUtils;
import rs.lib.util.Utils;

import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class ForegroundLocationInfoDownloader extends LocationInfoDownloader {
    /**
     * Fix passed to the latest accepted download(); every load, retries included, is built from
     * it.
     */
    private Location lastLocation;
    /**
     * True from a download() that registered the receiver and listener until the next
     * stopListening(); it makes sure nothing is unregistered before it was added.
     */
    private boolean downloading;
    private Scheduler scheduler;
    private String lastLocationId;
    /**
     * Scheduled retry path: reloads the stored fix as a load not marked manual.
     */
    private final Runnable retryRunnable = () -> startLoad(false);
    private Listener<Event> infoLoadListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The finished task is taken and currentTask cleared before the handlers run, so
            // isPending() turns false and a handler or retry can start a fresh task.
            LocationInfoDownloadTask task = ForegroundLocationInfoDownloader.this.currentTask;
            ForegroundLocationInfoDownloader.this.currentTask = null;
            task.onFinishSignal.remove(this);
            if (GoogleGeoLocationMonitor.debug) {
                AppConfig.log("onLocationInfoLoadFinish(), success=" + task.isSuccess() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled());
                if (task.isCancelled()) {
                    AppConfig.log("cancelled stack...\n" + Logger.currentStackTrace());
                }
            }

            // Cancelled tasks get neither success nor error handling, so no retry is scheduled for
            // them.
            if (!task.isCancelled()) {
                if (task.getError() != null) {
                    ForegroundLocationInfoDownloader.this.handleTaskError(task);
                } else {
                    ForegroundLocationInfoDownloader.this.handleTaskSuccess(task);
                }

            }
        }
    };
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connectivity-change action is acted on, matching the filter registered in
            // download().
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ForegroundLocationInfoDownloader.this.onConnectivityChanged(context);
            }

        }
    };
    /**
     * Runs on session changes: coming to the foreground resumes a paused retry, and going to the
     * background pauses it.
     */
    private final Listener<Event> monitorListener = (event) -> {
        if (!Host.getInstance().getSessionTracker().isAppInBackground()) {
            this.resumeDownload();
        } else {
            this.pauseDownload();
        }

    };
    /**
     * Public flag, true by default; resumeDownload() does nothing while it is true.
     */
    public boolean idle = true;
    private LocationInfoDownloadTask currentTask = null;
    /**
     * Last seen network state; it starts false, so the first broadcast that reports a connection
     * counts as a change.
     */
    private boolean networkConnected = false;
    private Context context;
    /**
     * NaN until the first success, which keeps the short-distance check in download() off.
     */
    private float lastLatitude = Float.NaN;
    private float lastLongitude = Float.NaN;
    /**
     * Time of the last success, compared with the 600000 window in download().
     */
    private long lastDownloadTime = 0L;

    public ForegroundLocationInfoDownloader(Context context) {
        this.context = context;
        // The scheduler only ever runs retryRunnable; handleTaskError() starts it.
        this.scheduler = new Scheduler(this.retryRunnable);
        this.scheduler.name = "ForegroundLocationInfoDownloader";
    }

    /**
     * Cancels any scheduled retry and undoes the registrations made in download().
     * unregisterReceiver throws for a receiver that is not registered, hence the downloading
     * check.
     */
    private void stopListening() {
        this.scheduler.cancel();
        if (this.downloading) {
            this.context.unregisterReceiver(this.connectivityReceiver);
            Host.getInstance().getSessionTracker().changeEvent.remove(this.monitorListener);
        }

        this.downloading = false;
    }

    private void resumeDownload() {
        // Any running task is cancelled before unpausing, so the only load left to come is the
        // resumed retry.
        if (!this.idle) {
            if (this.currentTask != null) {
                this.currentTask.cancel();
            }

            this.scheduler.setPaused(false);
        }
    }

    private void pauseDownload() {
        // In the background a pending retry is not left waiting: it is cancelled and a load marked
        // manual starts at once.
        this.scheduler.setPaused(true);
        if (this.scheduler.isPending()) {
            this.scheduler.cancel();
            this.startLoad(true);
        }
    }

    /**
     * Final call: the scheduler is disposed and set to null, so no other method of this object may
     * run afterwards.
     */
    public void release() {
        if (this.currentTask != null) {
            this.currentTask.cancel();
            this.currentTask = null;
        }

        this.stopListening();
        this.scheduler.dispose();
        this.scheduler = null;
    }

    @Override
    public Location getLocation() {
        return this.lastLocation;
    }

    @Override
    public boolean isPending() {
        // True while a task runs or a retry is scheduled. download() clears the scheduler first,
        // so when it calls this, only a running task counts.
        return this.currentTask != null || this.scheduler.isPending();
    }

    private LocationInfoDownloadTask createTask(Location location, boolean manual) {
        double latitude = (location).getLatitude();
        double longitude = (location).getLongitude();
        // Debug coordinates replace the fix, so the request, and later lastLatitude and
        // lastLongitude, carry them instead.
        if (GoogleGeoLocationMonitor.useDebugLocation) {
            latitude = GoogleGeoLocationMonitor.debugLatitude;
            longitude = GoogleGeoLocationMonitor.debugLongitude;
        }

        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest r = new ServerLocationInfoRequest(null);
        // Coordinates are narrowed to float here; the stored last coordinates are read back from
        // this request.
        r.setCoordinates((float) latitude, (float) longitude);
        r.clientItem = "foregroundDownloader";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(r, lm);
        task.manual = manual;
        task.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader");
        return task;
    }

    @Override
    public void download(Location androidLocation, boolean manual) {
        if (androidLocation == null) {
            throw new IllegalStateException("androidLocation is null");
        } else {
            AppConfig.log("ForegroundLocationInfoDownloader.download()");
            // Pausing and cancelling the scheduler drops any waiting retry so the new fix replaces
            // it; only a task still running makes the call throw.
            this.scheduler.setPaused(true);
            this.scheduler.cancel();
            if (this.isPending()) {
                throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");
            } else {
                long now = DateUtils.now();
                // A fix under 100 m from the last downloaded one within 10 minutes is reported and skipped
                if (!Float.isNaN(this.lastLatitude) && !Float.isNaN(this.lastLongitude) && now < this.lastDownloadTime + 600000L && !Double.isNaN(androidLocation.getLatitude()) && !Double.isNaN(androidLocation.getLongitude())) {
                    // Example: the last success was at 52.0000, 13.0000 five minutes ago. A fix 40
                    // m away is reported with these values, and cancel() returns without
                    // registering anything. The same fix eleven minutes later, or a fix with NaN
                    // coordinates, goes on to download.
                    double distance = Utils.haversineDistance(this.lastLatitude, this.lastLongitude, androidLocation.getLatitude(), androidLocation.getLongitude());
                    if (distance < 100.0D) {
                        CrashReporter.report("gmt", DateUtils.formatGmt(DateUtils.now()));
                        CrashReporter.report("distanceMeters", distance);
                        CrashReporter.report("myLastLocationId", this.lastLocationId);
                        CrashReporter.report("myLastLatitude", this.lastLatitude);
                        CrashReporter.report("myLastLongitude", this.lastLongitude);
                        CrashReporter.report("androidLocation.getLatitude()", androidLocation.getLatitude());
                        CrashReporter.report("androidLocation.getLongitude()", androidLocation.getLongitude());
                        CrashReporter.report(new IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short after successfull location download, download task cancelled"));
                        this.cancel();
                        return;
                    }
                }

                // The receiver and the session listener are added only here, and each is removed
                // in stopListening().
                this.downloading = true;
                this.lastLocation = androidLocation;
                IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                this.context.registerReceiver(this.connectivityReceiver, connectivityFilter);
                Host.getInstance().getSessionTracker().changeEvent.add(this.monitorListener);
                this.startLoad(manual);
            }
        }
    }

    private void handleTaskSuccess(LocationInfoDownloadTask task) {
        this.scheduler.cancel();
        ((GoogleGeoLocationMonitor)Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor()).onLocationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), task.getInfo());
        this.lastLatitude = task.getRequest().getLatitude();
        this.lastLongitude = task.getRequest().getLongitude();
        this.lastDownloadTime = DateUtils.now();
        this.lastLocationId = task.getInfo().getId();
        // Success ends the cycle: retries, the receiver and the session listener all stop until
        // the next download().
        this.stopListening();
    }

    @Override
    public void cancel() {
        AppConfig.log("ForegroundLocationInfoDownloader.cancel()");
        if (this.currentTask != null) {
            this.currentTask.cancel();
            this.currentTask = null;
        }

        this.stopListening();
    }

    private void startLoad(boolean manual) {
        if (this.currentTask != null) {
            this.currentTask.cancel();
        }

        // Needs lastLocation set by download(); each load, first or retry, rebuilds the request
        // from that same fix.
        this.currentTask = this.createTask(this.lastLocation, manual);
        this.currentTask.onFinishSignal.add(this.infoLoadListener);
        if (GoogleGeoLocationMonitor.debug) {
            AppConfig.log("ForegroundLocationInfoDownloader, start LocationInfo load for lat=" + this.lastLocation.getLatitude() + ", lon=" + this.lastLocation.getLongitude());
        }

        this.currentTask.start();
    }

    private void handleTaskError(LocationInfoDownloadTask task) {
        // Every error, whatever its kind, only schedules a retry, which the session listener can
        // pause or bring forward.
        this.scheduler.start();
    }

    private void onConnectivityChanged(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // Acts only on a change of state; repeated broadcasts with the same state are ignored.
        if (this.networkConnected != isConnected) {
            this.networkConnected = isConnected;
            if (GoogleGeoLocationMonitor.debug) {
                AppConfig.log("onConnectivityAction(), networkConnected=" + isConnected);
            }

            // Regaining a connection with nothing in flight starts a load now without waiting for
            // a scheduled retry; when that retry runs later, startLoad() cancels whatever task is
            // current.
            if (this.networkConnected && this.currentTask == null) {
                this.startLoad(true);
            }

        }
    }
}
