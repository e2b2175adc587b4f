package app.thread;

import app.core.support.TaskRunnable;

/**
 * Adapts a TaskRunnable to Runnable so it can be passed to Handler.post.
 */
final class PostedRunnable implements Runnable {
    final TaskRunnable task;

    @Override
    public final void run() {
        this.task.run();
    }

    PostedRunnable(TaskRunnable task) {
        this.task = task;
    }
}
