/*
 * WorkManager worker that runs the temperature-leap check and reports success through a
 * callback-backed future. startWork creates the future with CallbackToFutureAdapter, and the
 * resolver queues a callback that runs only after the host's pending work has finished. That
 * callback stores the completer in a field, may show a debug toast, then calls finishWork, which
 * runs performCheck and completes the future with success. The completer must be stored before
 * finishWork reads it, so the order inside the callback matters. A listener on the future only
 * logs once it is done.
 */
package yo.notification.temperatureleap;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.AppConfig;
import support.core.DebugFlags;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.host.Host;
import yo.host.worker.WorkerExecutors;

public final class NotificationWorker extends ListenableWorker {
    /**
     * Set only inside the queued callback; it is null until then, and finishWork dereferences it.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public NotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public static final void triggerFinish(NotificationWorker notificationWorker) {
        notificationWorker.finishWork();
    }

    private final void finishWork() {
        Host host = Host.getInstance();
        host.getTemperatureLeapNotification().performCheck();
        CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer = this.completer;
        // The future resolves only after performCheck returns; if performCheck throws, this line
        // is skipped and the future stays pending.
        completer.set(ListenableWorker.Result.success());
    }

    @Override // androidx.work.ListenableWorker
    public ListenableFuture<ListenableWorker.Result> startWork() {
        AppConfig.log("temperatureleap.NotificationWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(
                new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
                    @Override
                    public final Object attachCompleter(
                            final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
                        Host.getInstance().runAfterWorkFinished(new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                // Must come before triggerFinish, which reads this field through
                                // finishWork.
                                NotificationWorker.setCompleter(NotificationWorker.this, completer);
                                if (DebugFlags.analyticsEnabled) {
                                    // A duration of 1 is Toast.LENGTH_LONG.
                                    Toast.makeText(NotificationWorker.this.getApplicationContext(),
                                            "Tomorrow temperature check ...", 1).show();
                                }
                                NotificationWorker.triggerFinish(NotificationWorker.this);
                                return Unit.INSTANCE;
                            }
                        });
                        // CallbackToFutureAdapter uses this return value only as a label in the
                        // future's toString.
                        return "temperatureleap.NotificationWorker";
                    }
                });
        future.addListener(new CompletionListener(), WorkerExecutors.Companion.getExecutor());
        return future;
    }

    /**
     * Runs once the work's future is done; it only logs, the check itself ran in finishWork.
     */
    static final class CompletionListener implements Runnable {
        @Override
        public void run() {
            AppConfig.log("temperatureleap.NotificationWorker", "work finished");
        }
    }

    public static final void setCompleter(NotificationWorker notificationWorker,
            CallbackToFutureAdapter.Completer completer) {
        notificationWorker.completer = completer;
    }
}
