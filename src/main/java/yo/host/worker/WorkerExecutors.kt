/*
 * Reading handler before HostLoadTask sets it throws UninitializedPropertyAccessException.
 */
package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The one background executor that the app's workers run their completion listeners on. */
class WorkerExecutors {
    /**
     * The app's main-thread handler, set by HostLoadTask at start: workers post onto it to start
     * their tasks on the thread the app's tasks run on.
     */
    lateinit var handler: Handler

    companion object {
        @JvmField
        val instance = WorkerExecutors()

        /**
         * Created on first access. Its single thread runs submitted work one piece at a time, in
         * submission order.
         */
        val executor: Executor by lazy { Executors.newSingleThreadExecutor() }
    }
}
