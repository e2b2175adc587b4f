/*
 * Wraps a thread controller so posted callbacks can be revoked. Each post records the callback in
 * a shared map, and the queued lambda runs it only if it can still take it out of that map. remove
 * and clear simply empty the map; the queued lambdas stay in the controller and then do nothing.
 */
package app.core.support.thread;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Posts named callbacks to a thread controller; a callback that is removed before its turn does
 * not run.
 */
public final class Deferrer {
    private final ThreadController controller;
    private final Map<Function0<Unit>, String> pending = new HashMap<>();

    public Deferrer(ThreadController controller) {
        this.controller = controller;
    }

    public void post(Function0<Unit> callback, String name) {
        synchronized (pending) {
            pending.put(callback, name);
        }
        controller.post(() -> {
            boolean due;
            synchronized (pending) {
                // Removing and testing in one locked step runs each entry at most once. A callback
                // posted twice before its turn has one map entry, so it runs once and the second
                // lambda finds nothing.
                due = pending.remove(callback) != null;
            }
            if (due) {
                callback.invoke();
            }
            return Unit.INSTANCE;
        });
    }

    public void remove(Function0<Unit> callback) {
        synchronized (pending) {
            pending.remove(callback);
        }
    }

    public void clear() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
