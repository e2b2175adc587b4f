/*
 * Holds one process-wide executor, built lazily by ensureCreated: a pool of exactly one thread
 * with an unbounded queue, so submitted tasks run one at a time in submission order. getInstance
 * returns null until ensureCreated has run.
 */
package app.task;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static TaskExecutor instance;
    private Executor executor;

    private TaskExecutor() {
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public static void ensureCreated() {
        if (instance != null) return;
        instance = new TaskExecutor();
    }

    public Executor getExecutor() {
        return executor;
    }

}
