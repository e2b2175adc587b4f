/*
 * Supplies location fixes from the fused location provider of Google Play services. Starting
 * updates builds a request whose interval, displacement and priority depend on continuousUpdates
 * and isHighAccuracy(), then registers one shared callback. Each batch of fixes passes its most
 * recent one to handleLocation(), while any registration failure becomes a permission error
 * through handleError(). updatesRunning tracks the registration: it must be false before
 * requesting and true before stopping, and restartUpdates() and doStopUpdates() check it first. A
 * separate one-shot task reads the last known location.
 */
package yo.host.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;

import app.core.AppConfig;
import app.core.AppException;
import app.i18n.LocaleManager;
import s.a.i0.time.DateUtils;
import app.core.platform.location.LocationProvider;
import app.core.platform.location.LocationTask;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

@TargetApi(11)
public final class GmsLocationProvider extends LocationProvider {
    private final Context context;
    private final FusedLocationProviderClient locationClient;
    /**
     * Task returned by the update registration; when it is null, stopping makes no removal call.
     */
    private Task<Void> updateTask;
    /**
     * True from requestUpdates() until stopUpdates(); each of them throws when the flag is not in
     * the state it expects.
     */
    private boolean updatesRunning;
    private final LocationCallback locationCallback;
    private final OnFailureListener failureListener;

    public GmsLocationProvider(Context myContext) {
        super();
        this.context = myContext;
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);
        this.locationClient = fusedLocationProviderClient;
        this.locationCallback = (new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Every fix in the batch is only logged; just the newest one is passed on.
                List locations = locationResult.getLocations();
                if (LocationProvider.debug) {
                    AppConfig.log("Locations fix available, size=" + locations.size());
                }

                int size = locations.size();

                for (int i = 0; i < size; ++i) {
                    Location location = (Location) locations.get(i);
                    if (LocationProvider.debug) {
                        String msg = "location, " + location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy() + ", provider=" + location.getProvider() + ", time=" + DateUtils.formatTime(location.getTime());
                        AppConfig.log(msg);
                    }
                }

                // getLastLocation() gives the most recent fix of the batch; a null result is
                // skipped.
                Location bestLocation = locationResult.getLastLocation();
                    if (LocationProvider.debug) {
                        AppConfig.log("GeoLocationManager.onLocationChanged()");
                        StringBuilder sb = (new StringBuilder())
                            .append("bestLocation: ");
                        String msg;
                        if (bestLocation == null) {
                            msg = "null";
                        } else {
                            msg = bestLocation.getLatitude() + ", " + bestLocation.getLongitude() + ", accuracy=" + bestLocation.getAccuracy();
                        }

                        sb.append(msg).append(", time=");
                        AppConfig.log(sb.append(bestLocation == null ? null : new Date(bestLocation.getTime())).toString());
                    }

                    if (bestLocation != null) {
                        GmsLocationProvider.this.handleLocation(bestLocation);
                    }
            }
        });
        this.failureListener = new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                // ApiException carries a status message; for other exceptions only their message
                // is logged.
                if (e instanceof ApiException) {
                    AppConfig.logError("onFailureLocationUpdates, ApiException, " + ((ApiException)e).getStatusMessage());
                } else {
                    AppConfig.logError("onFailureLocationUpdates, " + e.getMessage());
                }

                // Every failure is reported as a permission error, whatever its cause.
                AppException error = new AppException("error", LocaleManager.translate("Permission required"));
                GmsLocationProvider.this.handleError(error);
            }
        };
    }

    private final LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        long minTime = 0L;
        float minDistanceMeters = 0.0F;
        long interval = 0L;
        int priority;
        // Priority 100 asks for high accuracy, 102 for balanced power
        if (continuousUpdates) {
            // Continuous mode asks for each fix as soon as it is available, with no distance
            // filter.
            minTime = 0L;
            interval = 0L;
            minDistanceMeters = 0.0F;
            priority = 100;
        } else if (this.isHighAccuracy()) {
            // High accuracy example: updates about every 60 s, no faster than every 30 s, and only
            // after 100 m of movement.
            minTime = 60000L;
            interval = 30000L;
            minDistanceMeters = 100.0F;
            priority = 100;
        } else {
            // Otherwise updates come about every 300 s, no faster than every 120 s, and only after
            // 1000 m of movement.
            minTime = 300000L;
            interval = 120000L;
            minDistanceMeters = 1000.0F;
            priority = 102;
        }

        request.setPriority(priority);
        if (debug) {
            AppConfig.log("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority);
        }

        // minTime becomes the regular interval, and interval becomes the fastest one.
        request.setInterval(minTime);
        request.setFastestInterval(interval);
        request.setSmallestDisplacement(minDistanceMeters);
        return request;
    }

    private final void restartUpdates() {
        // requestUpdates() throws while updates run, so a running registration is removed first.
        if (this.updatesRunning) {
            this.stopUpdates();
        }

        LocationRequest request = this.createLocationRequest();
        this.requestUpdates(request);
    }

    private final void stopUpdates() {
        if (!this.updatesRunning) {
            throw new IllegalStateException("location updates are not running");
        } else {
            this.updatesRunning = false;
            // The flag is cleared before this check, so a registration whose task was null still
            // counts as stopped.
            if (this.updateTask == null) {
                return;
            }

            this.locationClient.removeLocationUpdates(this.locationCallback);
            this.updateTask = null;
        }
    }

    @Override
    protected LocationTask createLastLocationTask() {
        return new LocationTask() {
            @Override
            protected void doStart() {
                // A task cancelled before it starts makes no request.
                if (!this.isCancelled()) {
                    Task task = GmsLocationProvider.this.locationClient.getLastLocation();
                    if (task != null) {
                        task.addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public final void onComplete(Task<Location> task) {
                                // Any failure maps to a generic translated error; a success may
                                // still carry a null location, which is passed on as it is.
                                if (!task.isSuccessful()) {
                                    AppException exception = new AppException("error", LocaleManager.translate("Error"));
                                    errorFinish(exception);
                                } else {
                                    Location location = task.getResult();
                                    setLocation(location);
                                    done();
                                }

                            }
                        });
                    }
                }

            }
        };
    }

    @Override
    protected void doReconfigure() {
        // Settings changes take effect only on a running registration, which is replaced.
        if (this.updatesRunning) {
            this.restartUpdates();
        }

    }

    @Override
    protected void doStartUpdates() {
        // Throws through requestUpdates() if updates already run.
        LocationRequest request = this.createLocationRequest();
        this.requestUpdates(request);
    }

    @Override
    protected void doStopUpdates() {
        // Does nothing when no updates run, whereas stopUpdates() throws in that case.
        if (this.updatesRunning) {
            this.stopUpdates();
        }

    }

    private final void requestUpdates(LocationRequest request) {
        if (this.updatesRunning) {
            throw new IllegalStateException("location updates already running");
        } else {
            // Marked running before the call returns, so a failure reported later leaves this true
            // until updates are stopped.
            this.updatesRunning = true;
            // A null looper makes callbacks arrive on the calling thread's looper.
            Task<Void> task = this.locationClient.requestLocationUpdates(request, this.locationCallback, null);
            this.updateTask = task;
            if (task != null) {
                task.addOnFailureListener(this.failureListener);
            }

        }
    }

    @Override
    protected void doDispose() {
    }
}
