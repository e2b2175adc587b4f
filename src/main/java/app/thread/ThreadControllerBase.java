/*
 * Base for thread controllers bound to the thread that constructs them. isOnThread is true on that
 * thread, and on any thread once markReleased(true) has been called, so checkThread and
 * assertThread stop throwing after release.
 */
package app.thread;

import app.core.AppConfig;
import app.core.support.thread.ThreadController;

public abstract class ThreadControllerBase implements ThreadController {
    private boolean released;
    private final Thread thread;

    public ThreadControllerBase() {
        Thread thread = Thread.currentThread();
        this.thread = thread;
    }

    public final Thread getThread() {
        return this.thread;
    }

    @Override
    public synchronized boolean isReleased() {
        return this.released;
    }

    public synchronized void markReleased(boolean value) {
        this.released = value;
    }

    @Override
    public boolean isOnThread() {
        if (!isReleased() && this.thread != Thread.currentThread()) {
            return false;
        }
        return true;
    }

    @Override
    public void checkThread() {
        if (!isOnThread()) {
            AppConfig.error("thread=" + this.thread + ", currentThread=" + Thread.currentThread());
            throw new IllegalThreadStateException("Unexpected thread");
        }
    }

    @Override
    public void assertThread() {
        checkThread();
    }

    @Override
    public boolean isMainThread() {
        // True only when the controller was built on the main looper's thread.
        return this.thread == android.os.Looper.getMainLooper().getThread();
    }

    @Override
    public boolean isGlThread() {
        // Also checks the caller: true only when called from the owning thread and that thread's
        // name starts with GLThread.
        return this.thread == Thread.currentThread() && this.thread.getName().startsWith("GLThread");
    }

    @Override
    public boolean isSuspended() {
        return false;
    }
}
