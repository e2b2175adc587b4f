/*
 * Keeps one context per thread: the first current() call on a thread creates a context for that
 * thread, and later calls on it return that same object.
 */
package engine;

/**
 * The thread that work belongs to; work handed to other threads (the radar's request threads)
 * carries the context of the thread that started it.
 */
public final class ThreadContext {
    /**
     * withInitial runs per thread, on that thread, so the context always holds the thread it was
     * created on.
     */
    private static final ThreadLocal<ThreadContext> current =
            ThreadLocal.withInitial(() -> new ThreadContext(Thread.currentThread()));

    public final Thread thread;

    private ThreadContext(Thread thread) {
        this.thread = thread;
    }

    public static ThreadContext current() {
        return current.get();
    }
}
