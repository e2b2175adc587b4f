/*
 * Keeps one pending purge task and a watcher group of running file tasks. The purge starts at once
 * when the group is not running, and otherwise waits for the group's finish. Scheduling a new
 * purge cancels the one held before, and the field is cleared when a started purge finishes. The
 * singleton is created lazily without locking.
 */
package app.download;

import app.core.AppConfig;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import task.CompositeTask;
import task.Task2;
import app.task.TimeoutTask;
import support.core.CrashReporter;

public class FilePurgeManager {

    private CompositeTask taskGroup;
    private Task2 purgeTask;
    private static FilePurgeManager instance;

    private FilePurgeManager() {
        new Listener<Event>() {
            @Override
            public void onEvent(Event e) {
                CrashReporter.report("tasks", taskGroup.toString());
                IllegalStateException ex = new IllegalStateException("File tasks timeout");
                if (DebugFlags.crashlyticsEnabled) {
                    throw ex;
                } else {
                    CrashReporter.report(ex);
                }
            }
        };

        // The group holds the file tasks added through addTask; its running state decides whether
        // a purge waits.
        this.taskGroup = new CompositeTask();
        taskGroup.setWatcher(true);
    }

    public static FilePurgeManager getInstance() {
        if (instance == null) {
            instance = new FilePurgeManager();
        }

        return instance;
    }

    private void runPurge() {
        AppConfig.log("FilePurgeManager.purge()");
        // A purge task can be started only once, so it must be neither running nor finished.
        if (purgeTask.isRunning()) throw new IllegalStateException("purge task running");
        if (purgeTask.isFinished()) throw new IllegalStateException("purge task finished");

        purgeTask.onFinishSignal.addOnce((Listener<Event>) eventFinish -> {
            AppConfig.log("FilePurgeManager, purge finished");
            purgeTask = null;
        });

        purgeTask.start();
    }

    public void schedulePurge(Task2 task) {
        if (purgeTask != null) {
            // Only the latest scheduled purge is kept; the one it replaces is cancelled whether or
            // not it had started.
            purgeTask.cancel();
        }
        purgeTask = task;

        if (!taskGroup.isRunning()) {
            runPurge();
            return;
        }

        // If file tasks are still running, the purge waits until the group finishes. A purge that
        // an earlier wait has started already is left to run.
        this.taskGroup.onFinishSignal.addOnce(eventFinish -> {
            if (purgeTask != null && !purgeTask.isRunning()) {
                runPurge();
            }
        });
    }

    public void addTask(Task2 task) {
        // Only running tasks may join the group; a task not yet started is reported and rejected.
        if (!task.isRunning()) {
            CrashReporter.report("task", task.toString());
            IllegalStateException ex = new IllegalStateException("Task is not running");
            throw ex;
        }
        taskGroup.add(task);
    }

    public Task2 getPurgeTask() {
        return purgeTask;
    }

    public TimeoutTask createTimeoutTask() {
        Task2 purgeTask = FilePurgeManager.getInstance().getPurgeTask();

        // Watches the current purge task, which may be null, for 5000 ms. When the timeout's
        // pendingResult fires, the error is thrown if DebugFlags.crashlyticsEnabled and only
        // reported otherwise.
        TimeoutTask timeoutTask = new TimeoutTask(5000L, purgeTask);
        timeoutTask.doneIfIdle = true;
        timeoutTask.pendingResult.addOnce((Listener<Event>) e -> {
            IllegalStateException error = new IllegalStateException("File purge timeout");
            if (DebugFlags.crashlyticsEnabled) {
                throw error;
            } else {
                CrashReporter.report(error);
            }
        });
        return timeoutTask;
    }

    public CompositeTask getTaskGroup() {
        return taskGroup;
    }
}
