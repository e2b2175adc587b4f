/*
 * Keeps a queue of delayed lambdas for the thread that constructs it, stored as two parallel lists
 * sorted by due time; that thread must call runDueCallbacks to run whatever is due. postDelayed
 * and removeCallbacks throw on any other thread unless the controller is released. The constructor
 * registers the controller for its thread so it can be found from there. release clears the
 * deferrer and the queue and unregisters; after that, postDelayed, removeCallbacks and
 * runDueCallbacks return without effect.
 */
package app.thread;

import java.util.ArrayList;

import app.core.AppConfig;
import app.event.Signal;
import app.core.support.thread.Deferrer;
import app.core.support.thread.DispatchQueueRegistry;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class ScheduledThreadController extends ThreadControllerBase {

    private final Deferrer deferrer;
    private final Signal<?> pending;
    /**
     * lambdas and eventTimes share indexes, with entry i of each describing the same callback, so
     * every insert and removal touches both lists.
     */
    private ArrayList<Function0<Unit>> lambdas;
    private ArrayList<Long> eventTimes;

    public ScheduledThreadController() {
        this.deferrer = new Deferrer(this);
        this.pending = new Signal<>(false, 1, null);
        this.lambdas = new ArrayList<>();
        this.eventTimes = new ArrayList<>();
        DispatchQueueRegistry.register(this, getThread());
    }

    public void runDueCallbacks() {
        if (Thread.currentThread() != getThread()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }

        while(true) {
            if (eventTimes == null) {
                return;
            }
            // Each pass rereads the clock, so a lambda posted with zero delay by a running
            // callback also runs in this call; once nothing is due, the signal is dispatched.
            if (eventTimes.size() == 0 || eventTimes.get(0) > System.currentTimeMillis()) {
                getSignal().dispatch(null);
                return;
            }
            else {
                eventTimes.remove(0);
                // The entry is removed before its lambda runs, so a callback that posts or removes
                // entries sees a consistent queue.
                lambdas.remove(0).invoke();
            }
        }
    }

    @Override
    public Signal<?> getSignal() {
        return pending;
    }

    @Override
    public Deferrer deferrer() {
        return deferrer;
    }

    @Override
    public void runOrPost(Function0<Unit> lambda) {
        if (isReleased()) {
            lambda.invoke();
        } else if (isOnThread()) {
            lambda.invoke();
        } else {
            post(lambda);
        }
    }

    @Override
    public void postDelayed(Function0<Unit> lambda, long millis) {
        if (isReleased() || lambdas == null) {
            return;
        }
        if (!(Thread.currentThread() == getThread()) && !isReleased()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Bad thread, thread=");
            sb.append(Thread.currentThread());
            throw new RuntimeException(sb.toString());
        }
        // The due time is in epoch milliseconds and is compared with System.currentTimeMillis in
        // runDueCallbacks.
        long time = millis + System.currentTimeMillis();
        int index = -1;

        int n = eventTimes.size();
        int i = 0;
        while (true) {
            if (i >= n) {
                break;
            }
            long t = eventTimes.get(i);
            // Strict less-than places the new entry after all entries with the same time. Example:
            // with times [100, 200, 200], a new 200 gets index 3 and a new 150 gets index 1.
            if (time < t) {
                index = i;
                break;
            }
            i++;
        }
        if (index == -1) index = n;
        lambdas.add(index, lambda);
        eventTimes.add(index, time);

    }

    @Override
    public void removeCallbacks(Function0<Unit> lambda) {
        if (lambdas == null) {
            return;
        }
        int j = 0;
        if (!(Thread.currentThread() == getThread()) && !isReleased()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Bad thread, thread=");
            sb.append(Thread.currentThread());
            throw new RuntimeException(sb.toString());
        }
        // Removes every queued copy of the lambda, capped at 1000 passes, after which a warning is
        // logged.
        while (j < 1000) {
            int i = lambdas.indexOf(lambda);
            if (i == -1) {
                break;
            } else if (i != -1) {
                lambdas.remove(i);
                eventTimes.remove(i);
            }
            j++;
        }
        if (j == 1000) {
            AppConfig.warn("removeCallbacks(), semms like an infinite loop");
        }

    }

    public void release() {
        deferrer().clear();
        eventTimes.clear();
        eventTimes = null;
        lambdas.clear();
        lambdas = null;
        DispatchQueueRegistry.unregister(getThread());
    }
}
