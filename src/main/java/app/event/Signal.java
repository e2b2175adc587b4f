/*
 * Keeps an ordered list of listeners and delivers each dispatched event to them in insertion
 * order. Removals requested during a dispatch go into a black-list set that the loop skips; the
 * outermost dispatch applies them once it finishes. Listeners added with addOnce move to that set
 * after their first call. The dispatching flag lets a re-entrant dispatch from inside a listener
 * leave cleanup to the outer call. When checkEnabled is set, most calls first ask the log sink to
 * check the thread.
 */
package app.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import support.core.Environment2;
import support.core.Logger;

public final class Signal<T> {
    private final boolean checkEnabled;
    /**
     * True while a dispatch loop runs, so remove and clear defer changes to the list the loop is
     * indexing.
     */
    private boolean dispatching;
    private ArrayList<Listener<T>> myListeners;
    private Set<Listener<T>> myOneShot;
    /**
     * Listeners to skip for the rest of a dispatch and to drop from myListeners when the outermost
     * dispatch ends.
     */
    private Set<Listener<T>> myBlackList;

    /*
     * When checkEnabled is true, every operation except contains() runs a thread check.
     */
    public Signal(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
        Environment2.getCurrentThreadId();
        Environment2.getCurrentThreadName();
        this.myListeners = new ArrayList<>();
    }

    /**
     * Adds an listener only for the next dispatch if it doesn't already exist
     */
    public final void addOnce(Listener<T> listener) {
        // Unlike add, a null listener is silently ignored here.
        this.checkThread();
        if (listener != null) {
            this.addInternal(listener, true);
        }
    }

    public final boolean contains(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");

        return this.myListeners.contains(listener);
    }

    /**
     * Dispatches the event to all listeners with the given parameters
     */
    public static /* synthetic */ void dispatch(Signal signal, Object param, int i, Object obj) {
        // Bit 1 of the mask means the event argument was omitted, so null is dispatched.
        if ((i & 1) != 0) {
            param = null;
        }
        signal.dispatch(param);
    }

    public final void dispatch(T event) {
        this.checkThread();
        if (myListeners == null) {
            return;
        }
        boolean outermost = !dispatching;
        dispatching = true;

        // Size is read once, so listeners added during this dispatch are first called on the next
        // one.
        int size = myListeners.size();
        for (int i = 0; i < size; i++) {
            Listener<T> listener = myListeners.get(i);
            // if this listener would be ignored
            if (((myBlackList != null) && myBlackList.contains(listener))) {
                continue;
            }
            // actually send the signal
            listener.onEvent(event);
            // remove returns true only once per addOnce, so the listener is black-listed right
            // after its first call and dropped at the end.
            if ((null != myOneShot) && myOneShot.remove(listener)) {
                if (myBlackList == null) {
                    myBlackList = new HashSet<>();
                }
                myBlackList.add(listener);
            }
        }

        if (event instanceof Event) {
            ((Event) event).dispatchComplete();
        }

        // A nested dispatch leaves the removals to the outermost one, whose loop is still running.
        if (!outermost) {
            return;
        }
        // Reset before cleanup so later remove or clear calls edit the list directly.
        dispatching = false;
        // Example: A added via addOnce; the first dispatch calls A, black-lists it, and removes it
        // here, so the second dispatch skips A.
        if (myBlackList != null && myBlackList.size() != 0) {
            ArrayList<Listener<T>> listeners = myListeners;
            Iterator<Listener<T>> iterator = myBlackList.iterator();

            while (iterator.hasNext()) {
                Listener<T> listener = iterator.next();
                listeners.remove(listener);
            }

            myBlackList.clear();
        }
    }

    /**
     * Removes all of the listeners from the list
     */
    public final void clear() {
        this.checkThread();
        if (myListeners != null) {
            // The running loop reads by index up to a fixed size, so clearing now would make its
            // next get fail; every listener is black-listed instead.
            if (dispatching) {
                if (myBlackList == null) {
                    myBlackList = new HashSet<>();
                }
                myBlackList.addAll(myListeners);
            } else {
                myListeners.clear();
            }
        }

        if (myOneShot != null) {
            myOneShot.clear();
        }
    }

    public Signal() {
        this(false);
    }

    /**
     * Bit 1 of the mask means checkEnabled was omitted, so it defaults to false.
     */
    public Signal(boolean checkEnabled, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : checkEnabled);
    }

    /**
     * Adds an listener
     */
    public final void add(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");

        this.checkThread();
        addInternal(listener, false);
    }

    /**
     * The one-shot set is updated before the duplicate check, so addOnce on an already registered
     * listener still makes it one-shot. A listed listener pending removal is revived by taking it
     * out of the black list. Any other duplicate only logs a severe message, so myListeners never
     * holds it twice.
     */
    private final void addInternal(Listener<T> listener, boolean alsoOneShot) {
        if (alsoOneShot) {
            if (myOneShot == null) {
                myOneShot = new HashSet<>();
            }

            myOneShot.add(listener);
        }

        if (myListeners != null && myListeners.contains(listener)) {
            if (myBlackList != null && myBlackList.contains(listener)) {
                myBlackList.remove(listener);
                return;
            } else {
                Logger.logSevere("Signal.add(), listener is already added");
                return;
            }
        } else {
            if (myListeners == null) {
                myListeners = new ArrayList<>();
            }

            myListeners.add(listener);
        }
    }

    /**
     * Removes an listener
     */
    public final void remove(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");

        this.checkThread();
        // Dropping the one-shot entry keeps a later add from inheriting one-shot behaviour.
        if (myOneShot != null) {
            myOneShot.remove(listener);
        }
        if (dispatching) {
            if (myBlackList == null) {
                myBlackList = new HashSet<>();
            }

            myBlackList.add(listener);
        } else {
            myListeners.remove(listener);
        }
    }

    /**
     * Returns true if there are listeners
     */
    public final boolean hasListeners() {
        this.checkThread();
        return ((myListeners).size() != 0);
    }

    private final void checkThread() {
        if (!this.checkEnabled) {
            return;
        }

        // The actual thread check is delegated to the log sink from Environment2.
        Environment2.getLogSink().checkThread();
    }
}
