package app.signal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;
import app.core.support.thread.DispatchQueueRegistry;
import app.core.support.thread.ThreadController;
import kotlin.jvm.internal.Intrinsics;

/**
 * Dispatches a value to the registered listeners.
 * Listeners removed while a dispatch is running are removed once it ends.
 */
public class Signal<T> {
    private ArrayList<Listener<T>> listeners = new ArrayList<>();
    /**
     * Listeners to skip during the running dispatch, taken out of the list once it ends.
     */
    private Set<Listener<T>> pendingRemovals = new HashSet<>();
    /**
     * Listeners added through addOnce that have not yet received a dispatch.
     */
    private Set<Listener<T>> pendingOneShots = new HashSet<>();
    private boolean dispatching;
    private boolean debugEnabled;

    /**
     * Bit 0 of the mask replaces the value with null; a non-null marker is rejected.
     */
    public static void dispatchDefault(Signal signal, Object value, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: dispatch");
        } else {
            signal.dispatch((mask & 1) != 0 ? null : value);
        }
    }


    /**
     * Adds a listener that is removed after the first dispatch. To remove the same listener before the
     * first dispatch, {@link #remove(Listener)} can be used.
     */
    public final void addOnce(Listener<T> listener) {
        if (listener != null) {
            addListener(listener, true);
        }
    }

    /**
     * Checks if a given listener is registered to this signal instance. All listeners registered as one shot listeners will be considered as registered.
     */
    public final boolean contains(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        // One-shot listeners are also in the main list, so they count as registered here.
        return this.listeners.contains(listener);
    }

    /**
     * Removes a registered listener
     */
    public final void remove(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        checkThread();
        synchronized (this) {
            this.pendingOneShots.remove(listener);
            // Outside a dispatch the listener is removed at once; during one, the removal is
            // deferred so the indexed loop stays valid.
            if (!this.dispatching) {
                this.listeners.remove(listener);
                return;
            }
            this.pendingRemovals.add(listener);
        }
    }

    private final void checkThread() {
        // The thread assertion only runs while debug is enabled.
        if (debugEnabled) {
            ThreadController threadController = DispatchQueueRegistry.getCurrent();
            if (threadController != null) {
                threadController.assertThread();
            }
        }
    }

    /**
     * Removes all registered listeners.
     */
    public final void removeAll() {
        checkThread();
        synchronized (this) {
            this.listeners = new ArrayList<>();
            // A running dispatch walks the old list, so a removeAll during a dispatch still lets
            // later listeners in that dispatch run.
            this.pendingOneShots.clear();
        }
    }

    public final void dispatch(T arg) {
        int i;
        boolean outermost;
        checkThread();
        synchronized (this) {
            outermost = !this.dispatching;
            this.dispatching = true;
        }
        // The size is captured first, so listeners added during this dispatch are not called until
        // the next one.
        ArrayList<Listener<T>> current = this.listeners;
        int size = current.size();
        for (i = 0; i < size; i++) {
            Listener<T> listener = current.get(i);
            Intrinsics.checkExpressionValueIsNotNull(listener, "myListeners[i]");
            // A listener removed earlier in this same dispatch is skipped.
            if (!this.pendingRemovals.contains(listener)) {
                listener.onEvent(arg);
                // After its first call a one-shot listener is scheduled for removal at the end of
                // the dispatch.
                if (this.pendingOneShots.remove(listener)) {
                    this.pendingRemovals.add(listener);
                }
            }
        }
        if (arg instanceof Event) {
            ((Event) arg).dispatchComplete();
        }
        checkThread();
        // The deferred removals are applied only after the outermost loop ends, and the set is
        // cleared for the next dispatch.
        synchronized (this) {
            if (!outermost) {
                return;
            }
            this.dispatching = false;
            if (this.pendingRemovals.size() != 0) {
                for (Listener<T> removed : this.pendingRemovals) {
                    this.listeners.remove(removed);
                }
                this.pendingRemovals.clear();
            }
        }
    }

    public final void add(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        addListener(listener, false);
    }

    private final void addListener(Listener<T> listener, boolean oneShot) {
        checkThread();
        synchronized (this) {
            if (oneShot) {
                this.pendingOneShots.add(listener);
            }
            // Adding a listener that is pending removal keeps it and cancels the removal instead
            // of adding a duplicate.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            } else if (!this.pendingRemovals.contains(listener)) {
                // A duplicate add leaves the list unchanged and only logs a warning with a stack
                // trace.
                AppConfig.warn("Signal.add(), listener is already added");
                AppConfig.logStackTrace();
            } else {
                this.pendingRemovals.remove(listener);
            }
        }
    }

    public final void dispatchEmpty() {
        // Mask 1 dispatches null to the listeners.
        dispatchDefault(this, null, 1, null);
    }

}
