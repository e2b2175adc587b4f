/*
 * WorkManager calls startWork, which returns a future. A finish listener on the repository's
 * update task resolves that future as success or failure. Two uniquely named requests run the
 * worker: a daily periodic one and a delayed one-time one. Their different names keep them from
 * replacing each other.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.AppConfig
import app.event.Event
import app.event.Listener
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import yo.lib.model.repository.YoRepository

/**
 * Runs the showcase check (CheckShowcaseVersionTask, through the showcase repository): the task
 * asks the landscape server for the showcase version when a daily check is due and downloads the
 * showcase when it changed. The task is started on the main thread (WorkerExecutors.instance.handler)
 * and the work completes when it finishes.
 */
class CheckShowcaseVersionWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    override fun startWork(): ListenableFuture<Result> {
        AppConfig.log(LOG_TAG, "startWork")
        // The lambda's return value, the log tag, only labels the future for debugging.
        return CallbackToFutureAdapter.getFuture { completer ->
            WorkerExecutors.instance.handler.post {
                // A check that is already running is joined rather than started twice.
                val task = YoRepository.geti().showcaseRepository.requestUpdateTask()
                // The listener is added before the task is started, so its finish is not missed.
                // addOnce removes it after the first dispatch.
                task.onFinishSignal.addOnce(Listener<Event> {
                    completer.set(if (task.isSuccess) Result.success() else Result.failure())
                })
                if (!task.isRunning) {
                    task.start()
                }
            }
            LOG_TAG
        }
    }

    companion object {
        private const val LOG_TAG = "CheckShowcaseVersionWorker"
        private const val WORK_NAME = "check_showcase_version"

        /** Schedules the daily check; an already scheduled check is kept. */
        @JvmStatic
        fun schedule(context: Context) {
            // KEEP leaves an existing schedule and its next run time as they are, so calling this
            // again does not restart the day.
            val request = PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /** Runs one check after delayMs milliseconds (the debug menu's "check showcase updates"). */
        @JvmStatic
        fun schedule(delayMs: Long, context: Context) {
            val request = OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE cancels a pending one-time check and enqueues this one, so the last delay
            // asked for wins. The "_now" suffix keeps the daily work out of this.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME + "_now", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
