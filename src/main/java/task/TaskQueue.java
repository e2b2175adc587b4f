/*
 * Composite task that adds at most maxParallel children at once and parks the rest in a first-in,
 * first-out list. Each doChildFinish moves the oldest waiting task in. A maxParallel of zero or
 * less sends every task to the waiting list.
 */
package task;

import java.util.ArrayList;

public final class TaskQueue extends CompositeTask {
    public TaskQueue(int maxParallel) {
        this.maxParallel = maxParallel;
        pending = new ArrayList<Task2>();
    }

    private int maxParallel;
    private final ArrayList<Task2> pending;
    
    public final void enqueue(Task2 task) {
        getThreadController().checkThread();
        if (this.getChildren().size() < this.maxParallel) this.add(task, false);
        else this.pending.add(task);
    }

    @Override
    public void doChildFinish() {
        if (this.pending.isEmpty()) return;
        Task2 task = this.pending.remove(0);
        this.add(task, false);
    }

}
