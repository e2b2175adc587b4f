/*
 * Each run builds a new purge task, so runs share no task state. The task's single finish callback
 * resolves the future handed to WorkManager with success or failure. Scheduling goes through one
 * unique periodic name.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.AppConfig
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import task.Task2
import yo.lib.model.weather.cache.WeatherCachePurgeTask

/**
 * Once a day runs WeatherCachePurgeTask, which deletes the weather cache files older than a week.
 * The task is started on the main thread (WorkerExecutors.instance.handler) and the work completes
 * when it finishes.
 */
class WeatherCachePurgeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    override fun startWork(): ListenableFuture<Result> {
        AppConfig.log(LOG_TAG, "startWork")
        return CallbackToFutureAdapter.getFuture { completer ->
            WorkerExecutors.instance.handler.post {
                val task = WeatherCachePurgeTask()
                // Set before start(), so even a task that finishes at once completes the work.
                // Being one field, it replaces any earlier callback.
                task.onFinishCallback = Task2.FinishCallback {
                    completer.set(if (task.isSuccess) Result.success() else Result.failure())
                }
                task.start()
            }
            // The returned tag only labels the future for debugging.
            LOG_TAG
        }
    }

    companion object {
        private const val LOG_TAG = "WeatherCachePurgeWorker"
        private const val WORK_NAME = "weather_cache_purge"

        /** Schedules the daily purge; an already scheduled purge is kept. */
        @JvmStatic
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(WeatherCachePurgeWorker::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
