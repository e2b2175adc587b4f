/*
 * An Event subclass that carries a task's changes, with extra fields that its handlers set and
 * read. The shared error handling runs on count and complete(): handlers raise count with
 * setCount, register work with addCompletion, and each handler calls complete() once. The call
 * that brings count to zero or below runs that work. close() runs the close action if one was set,
 * and companion gives the type names.
 */
package task;

import java.util.ArrayList;
import java.util.List;

import app.event.Event;

/**
 * An event of a task: start, progress, label change, error or finish. The target is the task.
 * An error event may be handled by several parties: each one counts itself in, and the event is
 * completed when the last of them calls complete().
 */
public class TaskEvent extends Event {
    public static final Companion companion = new Companion();

    private RetryCallback retryCallback;
    private support.core.Task2 closeAction;
    private boolean resolved;
    private int forwardCount;
    private int units;
    private int totalUnits;
    private int count;
    /**
     * Starts true, and finishEvent() is the only method in this class that clears it.
     */
    private boolean pending = true;
    private final List<support.core.Task2> completions = new ArrayList<>();
    public FinishCallback finishCallback;

    public TaskEvent(String type) {
        super(type);
    }

    public Task2 getTask() {
        // This Task2 is the type in this event's own package, not support.core.Task2; a target of
        // any other type throws ClassCastException.
        return (Task2) getTarget();
    }

    public final RetryCallback getRetryCallback() {
        return retryCallback;
    }

    public final void setRetryCallback(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    public final void setCloseAction(support.core.Task2 closeAction) {
        this.closeAction = closeAction;
    }

    public final boolean isResolved() {
        return resolved;
    }

    /**
     * Marks the error as handled, so closing the event does not finish the task.
     */
    public final void resolve() {
        resolved = true;
    }

    public final void close() {
        // Does nothing when no close action was set.
        if (closeAction != null) {
            closeAction.run();
        }
    }

    public final int getForwardCount() {
        return forwardCount;
    }

    public final void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }

    public final int getUnits() {
        return units;
    }

    public final void setUnits(int units) {
        this.units = units;
    }

    public final int getTotalUnits() {
        return totalUnits;
    }

    public final void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void addCompletion(support.core.Task2 completion) {
        completions.add(completion);
    }

    public final boolean isPending() {
        return pending;
    }

    public final void finishEvent() {
        pending = false;
    }

    /**
     * Called by each party that counted itself in; the last one runs the completions.
     */
    public final void complete() {
        // After setCount(2), the first call leaves 1 and returns, and the second reaches 0 and
        // runs the completions. A count already at 0 goes to -1 and runs them at once.
        count--;
        if (count > 0) {
            return;
        }
        // Runs over a copy, so a completion can add to the list without a
        // ConcurrentModificationException. Entries added during the loop are cleared below without
        // running.
        for (support.core.Task2 completion : new ArrayList<>(completions)) {
            completion.run();
        }
        // Because the list is cleared, a later call with count at or below zero runs nothing
        // again.
        completions.clear();
    }

    public interface RetryCallback {
        void onDecision(boolean isRetryRequest, boolean isTaskStarted);
    }

    public interface FinishCallback {
        void onFinish(boolean completePending, boolean immediately);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Pass these as the type, for example new TaskEvent(companion.getErrorType()).
         */
        public String getStartType() {
            return "start";
        }

        public String getFinishType() {
            return "finish";
        }

        public String getProgressType() {
            return "progress";
        }

        public String getErrorType() {
            return "error";
        }

        public String getLabelChangeType() {
            return "labelChange";
        }
    }
}
