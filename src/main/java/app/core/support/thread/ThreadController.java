/*
 * The contract for running work on one thread. It offers checks for which thread the caller is on,
 * immediate and delayed posting, removal of posted lambdas, a released state, and a Deferrer for
 * posts that can be revoked.
 */
package app.core.support.thread;

import app.event.Signal;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A thread that runs posted work in order: the main looper's thread or a worker of its own.
 */
public interface ThreadController {
    /**
     * Throws IllegalThreadStateException when called from another thread.
     */
    void checkThread();

    void assertThread();

    boolean isOnThread();

    boolean isMainThread();

    /**
     * True on the thread of a GL surface, which Android names "GLThread".
     */
    boolean isGlThread();

    boolean isReleased();

    /**
     * True while the thread is paused and posted work waits.
     */
    boolean isSuspended();

    void post(Function0<Unit> lambda);

    void postDelayed(Function0<Unit> lambda, long delayMillis);

    void postTask(support.core.Task2 runnable);

    void removeCallbacks(Function0<Unit> lambda);

    /**
     * Runs the lambda now when called on this thread, else posts it.
     */
    void runOrPost(Function0<Unit> lambda);

    /**
     * Runs the work that is already due, where the controller keeps its own queue.
     */
    void flush();

    Deferrer deferrer();

    Signal<?> getSignal();
}
