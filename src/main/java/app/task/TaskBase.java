/*
 * A task that gives onExecute to an injected Executor when started. doRun runs there unless the
 * task was cancelled first, and done is then posted to the task's thread controller unless the
 * task has already finished.
 */
package app.task;

import java.util.concurrent.Executor;

import task.Task2;

public abstract class TaskBase<T> extends Task2 {
    private Executor myExecutor;
    private T myResult;

    public Runnable onExecute = () -> {
        if (isCancelled()) return;
        doRun();
        getThreadController().postTask(() -> {
            if (isFinished()) return;
            done();
        });
    };


    public void setExecutor(Executor executor) {
        myExecutor = executor;
    }

    public T getResult() {
        return myResult;
    }

    public void setResult(T result) {
        myResult = result;
    }


    @Override
    protected void doStart() {
        // setExecutor must have been called first; BackgroundTask does this in its constructor.
        myExecutor.execute(onExecute);
    }

    protected abstract void doRun();
}
