/*
 * Schedules one action to run later through a thread controller's Deferrer: resume queues it,
 * cancel withdraws it, and finish runs it at once. The active flag is true while nothing is
 * queued; the constructor and the callback set it, resume clears it when posting, and cancel sets
 * it again after removing the callback. All three operations go through runOrPost on the
 * controller's thread, so flag and deferrer changes happen in order there. Exceptions from the
 * action go to the crash reporter under the call's name unless the debug flag makes them
 * propagate.
 */
package app.thread;

import app.core.AppConfig;
import support.core.CrashReporter;
import support.core.DebugFlags;
import app.core.support.thread.Deferrer;
import app.core.support.thread.DispatchQueueRegistry;
import app.core.support.thread.ThreadController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DelayedCall {
    private final Function0<Unit> callback;
    private Deferrer deferrer;
    private Runnable action;
    private final String name;
    private final ThreadController controller;
    private ThreadController threadController;
    private boolean active;

    public DelayedCall(Runnable action, String name, ThreadController controller) {
        this.action = action;
        this.name = name;
        this.controller = controller;
        // The callback marks the call idle before running the action, so the action itself may
        // call resume to queue the next run.
        this.callback = () -> {
            setActive(this, true);
            if (getAction(this) != null) {
                try {
                    Runnable runnable = getAction(this);
                    runnable.run();
                    return Unit.INSTANCE;
                } catch (Exception e) {
                    // With the debug flag set, the exception propagates out of the callback;
                    // otherwise it is logged with the call's name and the callback returns
                    // normally.
                    if (DebugFlags.crashlyticsEnabled) throw e;
                    CrashReporter.companion.setStringKey("name", getName(this));
                    CrashReporter.companion.logException(e);
                    return Unit.INSTANCE;
                }

            } else {
                AppConfig.warn("myFunction is null, name=" + getName(this) + ", skipped");
                return Unit.INSTANCE;
            }
        };
        this.threadController = this.controller;
        this.active = true;
        new Exception();
        // Without an explicit controller, the one registered for the constructing thread is used,
        // so such a call must be built on a thread that has a registered controller.
        if (threadController == null) {
            threadController = DispatchQueueRegistry.getCurrent();
            if (threadController == null) {
                throw new IllegalStateException("No threadController found on the current thread");
            }
        }
        ThreadController tc = threadController;
        this.deferrer = tc.deferrer();
    }

    public DelayedCall(Runnable validate, String name) {
        this(validate, name, null);
    }

    public static final Function0<Unit> getCallback(DelayedCall delayedCall) {
        return delayedCall.callback;
    }

    public static final Deferrer getDeferrer(DelayedCall delayedCall) {
        return delayedCall.deferrer;
    }

    public static final Runnable getAction(DelayedCall delayedCall) {
        return delayedCall.action;
    }

    public static final String getName(DelayedCall delayedCall) {
        return delayedCall.name;
    }

    public static final ThreadController getController(DelayedCall delayedCall) {
        return delayedCall.threadController;
    }

    public static final void setActive(DelayedCall delayedCall, boolean active) {
        delayedCall.active = active;
    }

    public final void cancel() {
        ThreadController tc = threadController;
        tc.runOrPost(() -> {
            if (getDeferrer(this) == null) {
                CrashReporter.companion.setStringKey("name", getName(this));
                CrashReporter.companion.logException(new IllegalStateException("cancel.glThread, myDeferrer is null."));
                return Unit.INSTANCE;
            }
            // When active is true nothing is queued, so there is nothing to remove.
            if (isActive()) {
                return Unit.INSTANCE;
            }
            setActive(this, true);
            Deferrer d = getDeferrer(this);
            // Example: resume and then cancel before the deferrer runs leaves active true and the
            // callback removed, so the action never runs; a later resume can queue it again.
            d.remove(getCallback(this));
            return Unit.INSTANCE;
        });
    }

    /**
     * Drops the action, deferrer and controller references; a callback that still runs afterwards
     * only logs a warning because the action is null.
     */
    public final void clear() {
        deferrer = null;
        threadController = null;
        action = null;
    }

    public final void resume() {
        ThreadController tc = threadController;
        tc.runOrPost(() -> {
            // Returns without posting if the call was cleared, is already queued, or its
            // controller is released.
            if (getController(this) == null) return Unit.INSTANCE;
            if (!isActive()) return Unit.INSTANCE;
            setActive(this, false);
            ThreadController c = getController(this);
            if (c.isReleased()) return Unit.INSTANCE;
            if (getDeferrer(this) == null) {
                CrashReporter.companion.setStringKey("name", getName(this));
                CrashReporter.companion.logException(new IllegalStateException("myDeferrer is null"));
                return Unit.INSTANCE;
            }
            Deferrer d = getDeferrer(this);
            d.post(getCallback(this), getName(this));
            return Unit.INSTANCE;
        });
    }

    public final boolean isActive() {
        return active;
    }

    public final void finish() {
        ThreadController tc = threadController;
        tc.runOrPost(() -> {
            // Only a queued call is finished early: it is withdrawn from the deferrer and its
            // callback runs synchronously, which runs the action once on the controller thread.
            if (isActive()) {
                return Unit.INSTANCE;
            }
            cancel();
            getCallback(this).invoke();
            return Unit.INSTANCE;
        });
    }
}
