/*
 * Implements the thread controller on an Android Handler. post and postDelayed wrap each lambda in
 * a Runnable for the handler and record it in pendingRunnables, keyed by the lambda, so
 * removeCallbacks can find that Runnable and withdraw it from the handler. runOrPost runs inline
 * when called on the controller's thread and posts otherwise. The map is shared by posting threads
 * and the handler thread, so each access here takes its lock.
 */
package app.thread;

import android.os.Handler;

import java.util.HashMap;

import support.core.Task2;
import app.event.Signal;
import app.core.support.thread.Deferrer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HandlerThreadController extends ThreadControllerBase {
    private final Handler handler;
    private final HashMap<Function0<Unit>, Runnable> pendingRunnables;
    private final Deferrer deferrer;

    public static final HashMap getPending(HandlerThreadController handlerThreadController) {
        return handlerThreadController.pendingRunnables;
    }

    public HandlerThreadController(Handler myHandler) {
        this.handler = myHandler;
        this.pendingRunnables = new HashMap<>();
        this.deferrer = new Deferrer(this);
    }

    @Override
    public void runOrPost(Function0<Unit> lambda) {
        if (isOnThread()) {
            lambda.invoke();
        } else {
            post(lambda);
        }
    }

    @Override
    public Deferrer deferrer() {
        return this.deferrer;
    }

    @Override
    public void postTask(Task2 runnable) {
        // Tasks go straight to the handler and are not recorded, so removeCallbacks cannot
        // withdraw them.
        PostedRunnable postedRunnable = new PostedRunnable(runnable);
        this.handler.post(postedRunnable);
    }

    @Override
    public void post(Function0<Unit> lambda) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                lambda.invoke();
                HashMap pending = getPending(HandlerThreadController.this);
                synchronized (pending) {
                    // The two-argument remove drops the entry only if it still maps to this
                    // runnable, so a later post of the same lambda keeps its own entry.
                    pending.remove(lambda, this);
                }
            }
        };
        synchronized (this.pendingRunnables) {
            // If one lambda is posted twice, only the newer runnable stays in the map, so
            // removeCallbacks withdraws just that one.
            this.pendingRunnables.put(lambda, runnable);
        }
        this.handler.post(runnable);
    }

    @Override
    public void removeCallbacks(Function0<Unit> lambda) {
        Runnable runnable;
        synchronized (this.pendingRunnables) {
            runnable = this.pendingRunnables.remove(lambda);
        }
        if (runnable == null) {
            return;
        }
        this.handler.removeCallbacks(runnable);
    }

    @Override
    public void postDelayed(Function0<Unit> lambda, long delayMillis) {
        Runnable runnable = new DelayedRunnable(lambda);
        synchronized (this.pendingRunnables) {
            this.pendingRunnables.put(lambda, runnable);
        }
        handler.postDelayed(runnable, delayMillis);

    }

    @Override
    public Signal<?> getSignal() {
        return null;
    }

    @Override
    public void flush() {
        // Posted work runs in order on the looper; none is kept here to be run early.
    }
}
