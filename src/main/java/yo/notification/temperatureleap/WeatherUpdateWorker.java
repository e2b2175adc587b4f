/*
 * WorkManager worker that refreshes weather ahead of a temperature-leap check, built on
 * AbstractWeatherUpdateWorker. The controller is fetched from the host when the worker is built.
 * canStartWork is gated on the controller's canCheck, and doOnStartWork starts an update for the
 * controller's location. onFinished schedules the next check except when the run ended with retry
 * or success.
 */
package yo.notification.temperatureleap;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.AppConfig;

import yo.host.Host;
import yo.notification.AbstractWeatherUpdateWorker;

public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
    private static String TAG = "TemperatureLeapCheckWeatherUpdateWorker";
    private final TemperatureLeapNotificationController updateController;

    static {
        new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public WeatherUpdateWorker(Context appContext, WorkerParameters workerParams) {
        super(TAG, appContext, workerParams);
        Host host = Host.getInstance();
        this.updateController = host.getTemperatureLeapNotification();
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected void onFinished(ListenableFuture<ListenableWorker.Result> future) {
        try {
            boolean isCancelled = future.isCancelled();
            ListenableWorker.Result result = null;

            // get on a cancelled future throws CancellationException, so it is skipped and result
            // stays null. A cancelled run therefore falls through to scheduleNextCheck.
            if (!isCancelled) {
                result = future.get();
            }
            AppConfig.log(TAG, "onFinished: cancelled=" + isCancelled + ", result=" + result);
            // Worked cases: retry or success returns here; failure or a null result from
            // cancellation reaches scheduleNextCheck.
            if (Intrinsics.areEqual(result, ListenableWorker.Result.retry())) {
                return;
            }
            if (Intrinsics.areEqual(result, ListenableWorker.Result.success())) {
                return;
            }
            this.updateController.scheduleNextCheck();
        } catch (Throwable thrown) {
            // Exceptions from get, such as InterruptedException or ExecutionException, propagate
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected void doOnStartWork() {
        AppConfig.logFormat(TAG, "doOnStartWork", new Object[0]);
        startWeatherUpdate(this.updateController.getLocation());
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected boolean canStartWork() {
        return this.updateController.canCheck();
    }

    // Rethrows checked exceptions from future.get() without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
