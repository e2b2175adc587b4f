package app.thread;

import support.core.Task2;

/**
 * Adapts a Task2 to Runnable so it can be passed to Handler.post.
 */
final class PostedRunnable implements Runnable {
    final Task2 task;

    @Override
    public final void run() {
        this.task.run();
    }

    PostedRunnable(Task2 task) {
        this.task = task;
    }
}
