/*
 * Bridges WorkManager's future-based worker to the app's callback tasks. startWork() builds a
 * future and stores its completer in a field that both methods share. When a subclass's
 * doOnStartWork() calls startWeatherUpdate(), that method's finish listener completes the stored
 * completer. Called before startWork() has stored a completer, startWeatherUpdate()'s finish does
 * nothing.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.AppConfig
import app.core.RsSystemContext
import app.event.Event
import app.event.Listener
import com.google.common.util.concurrent.ListenableFuture
import yo.host.Host
import yo.host.worker.WorkerExecutors
import yo.lib.model.location.Location

/**
 * A worker that refreshes a location's forecast once the host has finished its pending work: it
 * succeeds when the forecast loaded, asks to be retried when the load failed, and succeeds at once
 * when canStartWork() says no update is needed. onFinished sees the outcome.
 */
abstract class AbstractWeatherUpdateWorker(
    protected val tag: String,
    appContext: Context,
    workerParams: WorkerParameters
) : ListenableWorker(appContext, workerParams) {
    private var completer: CallbackToFutureAdapter.Completer<Result>? = null

    protected abstract fun canStartWork(): Boolean

    protected abstract fun doOnStartWork()

    protected abstract fun onFinished(future: ListenableFuture<Result>)

    override fun startWork(): ListenableFuture<Result> {
        AppConfig.log(tag, "startWork")
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            Host.getInstance().runAfterWorkFinished {
                // Stored before either branch, so a startWeatherUpdate() called from
                // doOnStartWork() finds it.
                this.completer = completer
                if (!canStartWork()) {
                    AppConfig.log(tag, "startWork: not allowed")
                    completer.set(Result.success())
                } else {
                    doOnStartWork()
                }
            }
            // CallbackToFutureAdapter uses the returned value only as the future's debug label.
            tag
        }
        // onFinished() runs on the worker executor after the future completes, whether by success,
        // retry or cancellation.
        future.addListener({ onFinished(future) }, WorkerExecutors.executor)
        return future
    }

    /**
     * Loads the location's forecast on the app's dispatcher and completes the work when the load
     * finishes.
     */
    protected fun startWeatherUpdate(location: Location) {
        // The task and its finish signal are used on the dispatcher thread, and this check
        // enforces that.
        RsSystemContext.getInstance().dispatcher.checkThread()
        val task = location.weather.forecast.loadWeather(false)
        val finish = Listener<Event> {
            val completer = this.completer ?: return@Listener
            if (task.isSuccess) {
                completer.set(Result.success())
            } else if (task.isCancelled) {
                completer.setCancelled()
            } else {
                AppConfig.log(tag, "weather update failed: ${task.error}")
                completer.set(Result.retry())
            }
        }
        // A task that has already finished is handled at once instead of waiting on its signal.
        if (task.isFinished) {
            finish.onEvent(null)
            return
        }
        // addOnce() removes the listener after the first finish, so the completer is set only once
        // from here.
        task.onFinishSignal.addOnce(finish)
    }
}
