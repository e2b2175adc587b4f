/*
 * A process-wide map from each thread to its controller; Tween reads it when it is constructed to
 * find where to post work. All access is synchronized on the class. Registering a thread again
 * replaces its controller, and the entry lasts until unregister.
 */
package app.core.support.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows which thread controller runs on which thread.
 */
public final class DispatchQueueRegistry {
    private static final Map<Thread, ThreadController> controllers = new HashMap<>();

    private DispatchQueueRegistry() {
    }

    public static synchronized void register(ThreadController controller, Thread thread) {
        controllers.put(thread, controller);
    }

    public static synchronized void unregister(Thread thread) {
        controllers.remove(thread);
    }

    /**
     * The controller of the calling thread, or null when the thread has none.
     */
    public static synchronized ThreadController getCurrent() {
        return controllers.get(Thread.currentThread());
    }
}
