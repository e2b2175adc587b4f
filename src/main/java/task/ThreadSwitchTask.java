/*
 * Mirrors a Task2 that runs on another thread's controller. doStart posts to the target's thread,
 * which subscribes to the target's progress and finish signals and starts it. Each signal posts
 * back to this task's thread, where progress is copied and the outcome ends this task.
 * onTargetFinished is where the outcome is read, so an error wins over a cancel, and a cancel wins
 * over success. doCancel and doFinish also do their work on the target's thread, so the target's
 * signals are only touched from there.
 */
package task;

import app.event.Event;
import app.event.Listener;
import kotlin.Unit;

/**
 * Stands on the creating thread for a task that runs on another thread: starts it there, and
 * finishes here, with its error, when it finishes.
 */
public final class ThreadSwitchTask extends Task2 {
    private final Task2 target;
    private boolean autoStart = true;

    /**
     * Progress arrives on the target's thread; the post moves it to this task's thread, and the
     * isRunning check drops updates that land after this task has ended.
     */
    private final Listener<Event> onTargetProgress = e -> getThreadController().post(() -> {
        if (isRunning()) {
            progress(getTarget().getUnits(), getTarget().getTotalUnits());
        }
        return Unit.INSTANCE;
    });

    private final Listener<Event> onTargetFinish = e -> getThreadController().post(() -> {
        onTargetFinished();
        return Unit.INSTANCE;
    });

    public ThreadSwitchTask(Task2 target, String name) {
        this.target = target;
        setName(name);
    }

    public Task2 getTarget() {
        return target;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    protected void doStart() {
        target.getThreadController().post(() -> {
            // A target that has already finished is not subscribed to; its outcome is posted
            // straight back to this task's thread instead.
            if (target.isFinished()) {
                getThreadController().post(() -> {
                    onTargetFinished();
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            }
            target.onProgressSignal.add(onTargetProgress);
            target.onFinishSignal.add(onTargetFinish);
            // With autoStart off, or with the target already running, the target is only watched,
            // and something else decides when it runs.
            if (autoStart && !target.isRunning()) {
                target.start();
            }
            return Unit.INSTANCE;
        });
    }

    private void onTargetFinished() {
        // A late finish post, or one arriving after this task was cancelled, is ignored here, so
        // this task never finishes twice.
        if (!isRunning()) {
            return;
        }
        if (target.getError() != null) {
            errorFinish(target.getError());
        } else if (target.isCancelled()) {
            cancel();
        } else {
            done();
        }
    }

    @Override
    protected void doCancel() {
        target.getThreadController().post(() -> {
            if (target.isRunning()) {
                target.cancel();
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void doFinish(TaskEvent e) {
        target.getThreadController().post(() -> {
            target.onProgressSignal.remove(onTargetProgress);
            target.onFinishSignal.remove(onTargetFinish);
            return Unit.INSTANCE;
        });
    }
}
