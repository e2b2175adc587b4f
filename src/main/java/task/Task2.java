/*
 * Base for tasks with a start, run and finish lifecycle, reported through start, progress, label,
 * error and finish signals. Subclasses implement doStart and later end the task through done,
 * errorFinish or cancel. finish builds the finish event, runs doFinish when the task was needed,
 * then calls the callback and the signal. Errors pass through processError, which either finishes
 * the task or publishes an error event whose retry callback restarts it through retry or finishes
 * it. The flags isRunning, isFinished and isCancelled carry the state, and start and cancel must
 * run on the thread the controller checks.
 */
package task;

import java.util.ArrayList;
import java.util.List;

import app.core.AppException;

import support.core.CrashReporter;
import support.core.DebugFlags;
import support.core.Environment2;
import support.core.Logger;
import app.event.Event;
import app.event.Signal;
import app.core.support.thread.ThreadController;

public abstract class Task2 {

    /**
     * Does not detach the task from any earlier parent, and the list accepts the same task twice.
     */
    public final void addChild(Task2 task) {
        this.myChildren.add(task);
        task.parent = this;
    }

    /**
     * Repeat cancels do nothing. A task that is not running is only flagged, and a later start
     * clears that flag again; a running one gets doCancel and then finish.
     */
    public final void cancel() {
        this.threadController.checkThread();
        if (this.isCancelled) return;
        this.isCancelled = true;
        if (!this.isRunning) return;
        this.doCancel();
        this.finish();
    }

    /**
     * A dispose during doStart is deferred: the pending flag makes start call disposeImpl once it
     * is done.
     */
    public final void dispose() {
        if (this.isRunning) this.cancel();
        if (this.myIsInsideStart) {
            this.myIsDisposePending = true;
        } else {
            disposeImpl();
        }
    }

    /**
     * A second dispose throws only when crash reporting is enabled; otherwise doDispose runs
     * again. Children are dropped from the list without being disposed.
     */
    private final void disposeImpl() {
        if (this.myIsDisposed && DebugFlags.crashlyticsEnabled) throw new RuntimeException("task is already disposed, this=" + this);
        this.myIsDisposed = true;
        this.doDispose();
        this.myChildren.clear();
        this.parent = null;
    }

    /**
     * Clears any error first. A finished task is only reported; a cancelled but unfinished one is
     * reported and still finished.
     */
    public final void done() {
        this.error = null;
        if (this.isFinished) {
            CrashReporter.companion.report(new IllegalStateException("Task.done() skipped because of myIsFinished==true, task=" + this));
        } else {
            boolean cancelled = this.isCancelled;
            if (cancelled) {
                CrashReporter.companion.report(new IllegalStateException("Task.done(), unexpected call, the task is already cancelled, task: " + this.toString()));
            }

            this.finish();
        }
    }

    public final void errorFinish(AppException error) {
        this.error = error;
        this.processError(error);
    }

    /**
     * When called from inside doStart, the start event is sent here first, because start skips its
     * own dispatch once isRunning is false; this way listeners see start before finish.
     */
    protected final void finish() {
        if (this.isFinished) {
            CrashReporter.companion.report(new IllegalStateException("Task.finish(), already finished, name=" + this.name));
        } else {
            if (this.myIsInsideStart) {
                TaskEvent start = new TaskEvent(TaskEvent.companion.getStartType());
                start.setTarget(this);
                this.onStartSignal.dispatch(start);
            }

            // Set before the running check, so a task rejected below still reads as finished but
            // sends no finish event.
            this.isFinished = true;
            boolean running = this.isRunning;
            if (!running) {
                if (!this.isCancelled) {
                    CrashReporter.companion.report(new IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + this.name));
                    return;
                }
            }

            this.isRunning = false;
            TaskEvent event = new TaskEvent(TaskEvent.companion.getFinishType());
            event.setTarget(this);
            event.setRetryCallback(this.myErrorRetryCallback);
            // doFinish is skipped for tasks whose need was false at start, yet the callback and
            // signal below still fire.
            if (this.myIsNeed) this.doFinish(event);
            if (BENCH_ALL_TASKS_TIME) {
                Logger.logInfo("Task.finish() " + this + ", time=" + (Environment2.currentTimeMillis() - this.startMs));
            }

            // The single callback runs before the signal listeners.
            FinishCallback callback = this.onFinishCallback;
            if (callback != null) callback.onFinish(event);
            this.onFinishSignal.dispatch(event);
        }
    }

    public final List<Task2> getChildren() {
        return this.myChildren;
    }

    public final Exception getConstructionStack() {
        return this.constructionStack;
    }

    public final AppException getError() {
        return this.error;
    }

    public final TaskEvent getErrorEvent() {
        return this.errorEvent;
    }

    public final String getLabel() {
        return this.myLabel;
    }

    protected final boolean getMyIsDisposed() {
        return this.myIsDisposed;
    }

    protected final boolean getMyIsNeed() {
        return this.myIsNeed;
    }

    protected final String getMyLabel() {
        return this.myLabel;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * While running, returns the value cached by start; otherwise asks doNeed anew.
     */
    public final boolean getNeed() {
        return this.isRunning ? this.myIsNeed : this.doNeed();
    }

    public final Task2 getParent() {
        return this.parent;
    }

    public final boolean getProgressable() {
        return this.progressable;
    }

    public final long getStartMs() {
        return this.startMs;
    }

    public final ThreadController getThreadController() {
        return this.threadController;
    }

    public final int getTotalUnits() {
        return this.totalUnits;
    }

    public final int getUin() {
        return this.uin;
    }

    public final int getUnits() {
        return this.units;
    }

    public final boolean getUserCanCancel() {
        return this.userCanCancel;
    }

    public final boolean getUserCanRetryAfterError() {
        return this.userCanRetryAfterError;
    }

    public final boolean hasName() {
        return this.name != null;
    }

    public final boolean isCancelled() {
        return this.isCancelled;
    }

    public final boolean isFinished() {
        return this.isFinished;
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    public final boolean isStarted() {
        return this.isRunning || this.isFinished;
    }

    /**
     * True only for a finished task with no error that was not cancelled.
     */
    public final boolean isSuccess() {
        return this.isFinished && this.error == null && !this.isCancelled;
    }

    /**
     * Stores the counts and sends them unchanged in a progress event; nothing checks that units
     * stay within totalUnits.
     */
    public final void progress(int units, int totalUnits) {
        this.units = units;
        this.totalUnits = totalUnits;
        this.doProgress((float) units, (float) totalUnits);
        TaskEvent event = new TaskEvent(TaskEvent.companion.getProgressType());
        event.setTarget(this);
        event.setUnits(units);
        event.setTotalUnits(totalUnits);
        this.onProgressSignal.dispatch(event);
    }

    /**
     * A null child is ignored. A child missing from the list is reported, but its parent is still
     * cleared.
     */
    public final void removeChild(Task2 child) {
        if (child == null) return;
        if (!this.myChildren.remove(child)) {
            CrashReporter.companion.report(new IllegalStateException("child not found, parent=" + this + ", child=" + child));
        }

        child.parent = null;
    }

    /**
     * Re-raises a child's error as this task's own. The child event's forward count goes up by
     * one, and this task takes the child task's error. The new error event sends retry decisions
     * to the child's callback, and closing it closes the child event through ChildErrorHandler.
     * This task is not finished here.
     */
    protected final void retranslateOnError(TaskEvent childEvent) {
        childEvent.setForwardCount(childEvent.getForwardCount() + 1);
        TaskEvent event = new TaskEvent(TaskEvent.companion.getErrorType());
        this.error = childEvent.getTask().error;
        this.errorEvent = event;
        event.setTarget(this);
        event.setRetryCallback(new RetryForwarder(childEvent));
        event.setCloseAction(new ChildErrorHandler(event, childEvent));
        this.onErrorSignal.dispatch(event);
    }

    /**
     * Puts the task back into the running, unfinished state with no error and calls doRetry;
     * unlike start, it neither checks the thread nor sends a start event.
     */
    public final void retry(boolean isErrorRecovery) {
        this.error = null;
        this.errorEvent = null;
        this.isRunning = true;
        this.isFinished = false;
        this.doRetry(isErrorRecovery);
    }

    protected final void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public final void setConstructionStack(Exception constructionStack) {
        this.constructionStack = constructionStack;
    }

    protected final void setError(AppException error) {
        this.error = error;
    }

    protected final void setErrorEvent(TaskEvent errorEvent) {
        this.errorEvent = errorEvent;
    }

    protected final void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public final void setLabel(String myLabel) {
        // Compares by reference, so an equal but distinct string still sends a label-change event.
        if (this.myLabel != myLabel) {
            this.myLabel = myLabel;
            TaskEvent event = new TaskEvent(TaskEvent.companion.getLabelChangeType());
            event.setTarget(this);
            this.onLabelChangeSignal.dispatch(event);
        }
    }

    protected final void setMyIsDisposed(boolean myIsDisposed) {
        this.myIsDisposed = myIsDisposed;
    }

    protected final void setMyIsNeed(boolean myIsNeed) {
        this.myIsNeed = myIsNeed;
    }

    protected final void setMyLabel(String myLabel) {
        this.myLabel = myLabel;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setProgressable(boolean progressable) {
        this.progressable = progressable;
    }

    protected final void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    protected final void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    protected final void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    protected final void setUin(int uin) {
        this.uin = uin;
    }

    protected final void setUnits(int units) {
        this.units = units;
    }

    public final void setUserCanCancel(boolean userCanCancel) {
        this.userCanCancel = userCanCancel;
    }

    public final void setUserCanRetryAfterError(boolean userCanRetryAfterError) {
        this.userCanRetryAfterError = userCanRetryAfterError;
    }

    /**
     * Order matters: myIsNeed is read through getNeed before isRunning is set, so a fresh start
     * asks doNeed, while a start on a running task reuses the cached value. When doNeed is false,
     * doStart is skipped, the start event still fires, and finish follows at once without
     * doFinish.
     */
    public final void start() {
        this.threadController.checkThread();
        if (BENCH_ALL_TASKS_TIME) {
            Logger.logInfo("Task.start(), " + this);
        }

        this.startMs = Environment2.currentTimeMillis();
        this.error = null;
        this.isCancelled = false;
        if (this.isFinished) this.isFinished = false;
        this.myIsNeed = this.getNeed();
        this.isRunning = true;
        this.myIsInsideStart = true;
        if (this.myIsNeed) this.doStart();
        if (this.isRunning) {
            TaskEvent event = new TaskEvent(TaskEvent.companion.getStartType());
            event.setTarget(this);
            this.onStartSignal.dispatch(event);
        }

        this.myIsInsideStart = false;
        if (!this.myIsNeed) this.finish();

        // Applies a dispose requested while inside doStart, after all start and finish events have
        // gone out.
        if (this.myIsDisposePending) {
            this.disposeImpl();
        }
    }

    @Override
    public String toString() {
        String name = this.name;
        if (name == null) return super.toString();
        else  return name;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    protected void doCancel() {
    }

    protected void doDispose() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected boolean doNeed() {
        return true;
    }

    protected final void doProgress(float units, float totalUnits) {
    }

    protected void doRetry(boolean isErrorRecovery) {
    }

    protected abstract void doStart();

    protected void log(String message, Object... args) {
    }

    /**
     * Without retry permission the task just finishes. With it, the task finishes at once if no
     * error listener exists, yet the error event is still built and dispatched. Otherwise
     * finishing is left to the retry decision or to closing the event unresolved.
     */
    private final void processError(Exception e) {
        if (!this.userCanRetryAfterError) {
            this.finish();
        } else {
            boolean needFinish = !this.onErrorSignal.hasListeners();
            if (needFinish) {
                this.finish();
            }
            final TaskEvent errorEvent = new TaskEvent(TaskEvent.companion.getErrorType());
            // Finishes the task when the error event is closed without being resolved
            errorEvent.setCloseAction(new support.core.Task2() {
                @Override
                public void run() {
                    if (!errorEvent.isResolved() && Task2.this.isRunning()) {
                        Task2.this.finish();
                    }
                }
            });
            errorEvent.setTarget(this);
            errorEvent.setRetryCallback(this.myErrorRetryCallback);
            this.errorEvent = errorEvent;
            this.onErrorSignal.dispatch(errorEvent);
        }
    }

    /**
     * Single-slot alternative to onFinishSignal, called just before the signal with the same
     * event.
     */
    public static interface FinishCallback {
        public void onFinish(TaskEvent dispatchEvent);
    }

    public FinishCallback onFinishCallback;
    public Signal<Event> onErrorSignal;
    public Signal<Event> onFinishSignal;
    public Signal<Event> onStartSignal;
    public Signal<Event> onProgressSignal;
    public Signal<Event> onLabelChangeSignal;
    private boolean isCancelled;
    private String myLabel;
    /**
     * Need value cached by start; it decides whether doStart and doFinish run.
     */
    private boolean myIsNeed;
    private boolean progressable;
    private TaskEvent errorEvent;
    private AppException error;
    private boolean userCanCancel;
    private boolean userCanRetryAfterError;
    private Exception constructionStack;
    private ThreadController threadController;
    private boolean myIsDisposePending;
    private boolean myIsDisposed;
    /**
     * True only while start runs doStart and dispatches its start event; finish and dispose
     * consult it.
     */
    private boolean myIsInsideStart;
    private String name;
    private Task2 parent;
    private List<Task2> myChildren;
    private boolean isRunning;
    private int uin;
    private int totalUnits;
    private int units;
    private long startMs;
    private boolean isFinished;

    /**
     * A retry request with no stored error is logged and dropped; an accepted one passes
     * isTaskStarted to retry as isErrorRecovery. Declining finishes the task.
     */
    private final TaskEvent.RetryCallback myErrorRetryCallback = new TaskEvent.RetryCallback() {
        @Override
        public void onDecision(boolean isRetryReques, boolean isTaskStarted) {
            if (isRetryReques) {
                if (Task2.this.getError() == null) {
                    Logger.logInfo("Task.retry() skipped, task=" + Task2.this);
                    return;
                }
                Task2.this.retry(isTaskStarted);
            } else {
                Task2.this.finish();
            }
        }
    };
    
    /**
     * Each instance takes the next value in the instance initializer, so the first task gets 0 and
     * the second gets 1.
     */
    private static int ourUin;
    public static final Task2.Companion companion;
    public static boolean BENCH_ALL_TASKS_TIME;
    public static String SUCCESSIVE;
    public static String PARALLEL;
    
    static {
        PARALLEL = "parallel";
        SUCCESSIVE = "successive";
        companion = new Task2.Companion();
        SUCCESSIVE = "successive";
        PARALLEL = "parallel";
    }


    {
        this.onErrorSignal = new Signal<Event>();
        this.onStartSignal = new Signal<Event>();
        this.onProgressSignal = new Signal<Event>();
        this.onLabelChangeSignal = new Signal<Event>();
        this.onFinishSignal = new Signal<Event>();
        this.progressable = true;
        this.myIsNeed = true;
        // Captures the stack at construction so it can be read later through getConstructionStack.
        this.constructionStack = new Exception();
        this.threadController = Environment2.getLogSink();
        this.uin = Task2.ourUin++;
        this.myChildren = new ArrayList<Task2>();
    }

}
