/*
 * Holds one static ThreadLocal that request threads fill with a ThreadContext; each thread sees
 * only the value it set itself.
 */
package app.tiles.tasks.thread;

import engine.ThreadContext;

/**
 * On the request queue's threads: the context of the thread that submitted the requests.
 */
public final class RequestThreads {
    private static final ThreadLocal<ThreadContext> threadLocal = new ThreadLocal<>();

    private RequestThreads() {
    }

    public static ThreadLocal<ThreadContext> threadLocal() {
        return threadLocal;
    }
}
