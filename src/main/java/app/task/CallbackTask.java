/*
 * A task whose start step only calls its callback with the task itself; with a null callback,
 * starting it does nothing here.
 */
package app.task;

import task.Task2;

public class CallbackTask extends Task2 {

    public Callback callback;

    public CallbackTask() {
        this(null);
    }

    public CallbackTask(Callback callback_) {
        callback = callback_;
    }

    @Override
    protected void doStart() {
        if (callback != null) callback.onFinish(this);
    }

    public interface Callback {
        void onFinish(CallbackTask task);
    }
}
