/*
 * A task whose doRun runs on the shared one-thread executor that the constructor creates on first
 * use; execute wraps a Runnable in such a task and calls start before returning it.
 */
package app.task;

public abstract class BackgroundTask<T> extends TaskBase<T> {

    public BackgroundTask() {
        TaskExecutor.ensureCreated();
        setExecutor(TaskExecutor.getInstance().getExecutor());
    }

    public static <T> BackgroundTask<T> execute(Runnable runnable) {
        BackgroundTask<T> task = new BackgroundTask<T>() {
            @Override
            protected void doRun() {
                runnable.run();
            }
        };
        task.start();
        return task;
    }

}
