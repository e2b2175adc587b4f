/*
 * Runs a wrapped task under a time limit. Starting subscribes to the wrapped task's error, finish
 * and progress signals, starts the wrapped task if it is not already running, and starts an
 * IdleTimer. Progress is mirrored, and the wrapped task's finish ends this task with its error or
 * with done. If the timer ticks first, this task finishes with done and no error, and
 * pendingResult is dispatched with null. doFinish stops the timer and removes the subscriptions
 * however the task ends.
 */
package app.task;

import app.core.AppException;
import app.signal.Signal;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import task.TaskEvent;
import s.a.i0.time.IdleTimer;

public class TimeoutTask extends Task2 {
    private IdleTimer timer;

    public Signal pendingResult = new Signal();
    private final Task2 wrapped;
    public boolean finished = false;

    /**
     * When set and the wrapped task is not running at start, this task finishes at once without
     * starting it.
     */
    public boolean doneIfIdle = false;

    /**
     * When set, an error on the wrapped task still ends this task with done instead of
     * errorFinish.
     */
    public boolean retryOnError = false;

    private Listener progressListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            progress(wrapped.getUnits(), wrapped.getTotalUnits());
        }
    };

    private Listener errorListener = e -> retranslateOnError((TaskEvent) e);

    private Listener finishListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // A cancelled wrapped task leaves this task running until the timer ends it or it is
            // cancelled itself.
            if (wrapped.isCancelled()) return;
            AppException error = wrapped.getError();
            if (error != null && !retryOnError) {
                errorFinish(error);
                return;
            }
            done();
        }
    };

    private Listener resetListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            setError(null);
            forwardError(TimeoutTask.this, null);
            finished = true;
            pendingResult.dispatch(null);
            done();
        }
    };

    public TimeoutTask(long timeout, Task2 wrapped_) {
        timer = new IdleTimer(timeout, 1);
        timer.getTickSignal().add(resetListener);
        wrapped = wrapped_;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        timer.stop();
        timer.getTickSignal().remove(resetListener);
        if (wrapped == null) return;

        wrapped.onErrorSignal.remove(errorListener);
        wrapped.onFinishSignal.remove(finishListener);
        wrapped.onProgressSignal.remove(progressListener);

        // Cancelling this task also cancels the wrapped one, unless the wrapped task has already
        // finished.
        if (isCancelled() && !wrapped.isFinished()) {
            wrapped.cancel();
        }
    }

    @Override
    protected void doStart() {
        if (wrapped == null) {
            done();
            return;
        }

        if (doneIfIdle && !wrapped.isRunning()) {
            done();
            return;
        }

        wrapped.onErrorSignal.add(errorListener);
        wrapped.onFinishSignal.add(finishListener);
        wrapped.onProgressSignal.add(progressListener);

        if (!wrapped.isRunning()) {
            wrapped.start();
        }
        timer.start();
    }

    static void forwardError(TimeoutTask task, TaskEvent e) {
        task.setErrorEvent(e);
    }
}
