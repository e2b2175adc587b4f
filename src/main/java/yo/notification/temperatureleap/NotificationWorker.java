package yo.notification.temperatureleap;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.AppConfig;
import support.core.DebugFlags;
import support.lib.core.Task2;

import yo.host.Host;
import yo.host.model.HostLoadTask;
import yo.host.worker.WorkerExecutors;

public final class NotificationWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public NotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Static entry used from the inner task so it can call the private finishWork.
     */
    public static final void triggerFinish(NotificationWorker notificationWorker) {
        notificationWorker.finishWork();
    }

    /**
     * Runs the check before completing, so the work is reported successful only after performCheck
     * returns; completer must already be set or this throws.
     */
    private final void finishWork() {
        Host host = Host.getInstance();
        host.getTemperatureLeapNotification().performCheck();
        CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer = this.completer;
        completer.set(ListenableWorker.Result.success());
    }

    @Override // androidx.work.ListenableWorker
    public ListenableFuture<ListenableWorker.Result> startWork() {
        AppConfig.log("temperatureleap.NotificationWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(
                new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
                    @Override
                    public final HostLoadTask attachCompleter(
                            final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
                        // The completer is stored inside the deferred task, so finishWork never
                        // runs before setCompleter.
                        return Host.getInstance().runAfterWorkFinished(new Task2() {
                            @Override
                            public void run() {
                                NotificationWorker.setCompleter(NotificationWorker.this, completer);
                                if (DebugFlags.debugMode) {
                                    Toast.makeText(NotificationWorker.this.getApplicationContext(),
                                            "Tomorrow temperature check ...", 1).show();
                                }
                                NotificationWorker.triggerFinish(NotificationWorker.this);
                            }
                        });
                    }
                });
        // The listener runs on the shared worker executor once the future completes.
        future.addListener(new CompletionListener(), WorkerExecutors.Companion.getExecutor());
        return future;
    }

    public static final void setCompleter(NotificationWorker notificationWorker,
            CallbackToFutureAdapter.Completer completer) {
        notificationWorker.completer = completer;
    }
}
