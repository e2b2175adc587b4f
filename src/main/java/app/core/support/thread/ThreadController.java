package app.core.support.thread;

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

    void post(Function0<Unit> lambda);
}
