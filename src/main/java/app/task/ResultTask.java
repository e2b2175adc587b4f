/*
 * A task that runs doRun on a new thread each time it starts, then posts back through the task's
 * thread controller to finish. It finishes with errorFinish if a subclass stored myThreadError
 * during doRun, and with done otherwise. It skips both if the task has already finished by the
 * time the posted lambda runs.
 */
package app.task;

import app.core.AppException;
import task.Task2;

public abstract class ResultTask<T> extends Task2 {

    private T myResult;
    protected AppException myThreadError;

    public Runnable onExecute = new Runnable() {
        @Override
        public void run() {
            doRun();
            getThreadController().postTask(() -> {
                if (isFinished()) return;
                if (myThreadError != null) {
                    errorFinish(myThreadError);
                }
                else {
                    done();
                }

            });
        }
    };

    public T getResult() {
        return myResult;
    }

    public void setResult(T result) {
        myResult = result;
    }


    @Override
    protected void doStart() {
        Thread thread = new Thread(onExecute, "ThreadTask thread");
        thread.start();
    }

    protected abstract void doRun();
}
