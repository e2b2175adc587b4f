/*
 * Holds the selection queue, the wait screen controller and a sleep counter. When a selection
 * succeeds, its default-view flag is copied to the stage's landscapePreview. The stage plays only
 * while the sleep count is zero. The stage is looked up through the App's stage holder each time
 * and may be absent.
 */
package app.core2.controller;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;

import app.core2.App;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import yo.host.ui.WaitScreenController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * The app's scene controller on the GL thread: it shows the loaded landscape on the YoStage, runs
 * the location and landscape selections one after another in its task queue, and stops the scene
 * while anything asks it to sleep (the app stopped, a native window open).
 */
public class AppController {
    private final App app;
    private final SelectionQueue taskQueue = new SelectionQueue();
    private WaitScreenController waitScreenController;
    /**
     * Each requestSleep is matched by one requestWake, and extra wakes are ignored, so the count
     * never goes below zero. Example: two sleeps then one wake still leave the stage paused.
     */
    private int sleepCount;

    /**
     * Starts its tasks one at a time, in the order they come. A selection made with its default
     * view marks the stage as showing the landscape's preview once it has finished well.
     */
    public class SelectionQueue {
        private final ArrayDeque<Task2> pending = new ArrayDeque<>();
        private final IdentityHashMap<Task2, Boolean> defaultViews = new IdentityHashMap<>();
        private Task2 current;
        private boolean currentDefaultView;
        private boolean disposed;

        private final Listener<Event> onCurrentFinish = e -> {
            Task2 task = current;
            task.onFinishSignal.remove(this.onCurrentFinish);
            current = null;
            YoStage stage = getStage();
            // A task that does not report success leaves landscapePreview unchanged.
            if (stage != null && task.isSuccess()) stage.landscapePreview = currentDefaultView;
            next();
        };

        public void add(Task2 task, boolean setDefaultView) {
            if (disposed) return;
            pending.add(task);
            defaultViews.put(task, setDefaultView);
            // A task starts here only when none is running; otherwise it waits for the current
            // task's finish.
            if (current == null) next();
        }

        private void next() {
            while (current == null && !pending.isEmpty() && !disposed) {
                Task2 task = pending.poll();
                boolean defaultView = defaultViews.remove(task);
                // A task that was finished or cancelled while it waited is dropped without
                // starting, and the loop moves on to the next one.
                if (task.isFinished()) continue;
                current = task;
                currentDefaultView = defaultView;
                task.onFinishSignal.add(onCurrentFinish);
                // A task that finishes inside start fires onCurrentFinish at once. That clears
                // current and starts the following task from within this loop.
                task.start();
            }
        }

        void dispose() {
            disposed = true;
            // Pending tasks are cancelled without ever starting. current is cancelled last, and
            // the next() call in its finish handler starts nothing because disposed is already
            // set.
            for (Task2 task : pending) task.cancel();
            pending.clear();
            defaultViews.clear();
            if (current != null) current.cancel();
        }
    }

    public AppController(App app) {
        this.app = app;
    }

    public SelectionQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * The selection being made, null when none.
     */
    public Task2 getTask() {
        return taskQueue.current;
    }

    public void setWaitScreenController(WaitScreenController controller) {
        waitScreenController = controller;
    }

    private YoStage getStage() {
        if (app.getStageHolder() == null || app.getStageHolder().canvas == null) return null;
        return app.getStageHolder().canvas.yoStage;
    }

    public void setLandscape(Landscape landscape) {
        YoStage stage = getStage();
        stage.selectLandscape(landscape);
        stage.setPlay(sleepCount == 0);
    }

    public void requestSleep() {
        sleepCount++;
        updatePlay();
    }

    public void requestWake() {
        if (sleepCount > 0) sleepCount--;
        updatePlay();
    }

    private void updatePlay() {
        YoStage stage = getStage();
        if (stage != null) stage.setPlay(sleepCount == 0);
    }

    public void dispose() {
        taskQueue.dispose();
        if (waitScreenController != null) waitScreenController.dispose();
        waitScreenController = null;
    }
}
