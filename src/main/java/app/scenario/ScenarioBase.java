/*
 * Base for scripted scenarios built on PlayScript. start pauses play, runs the onSetup hook, and
 * turns play back on only after a chain of posted queue tasks. startWithSeason can select a
 * landscape; when the selection finishes, it applies a debug season and calls the onAdvance hook
 * through beginCapture. Subclasses fill in onSetup and onAdvance.
 */
package app.scenario;

import app.core2.App;
import app.location.LocationSession;

import app.event.Event;
import app.event.Listener;
import task.Task2;
import app.core.support.thread.ThreadController;
import app.core.support.thread.DispatchQueueRegistry;
import engine.core.script.PlayScript;

import yo.lib.model.location.moment.MomentModel;

public class ScenarioBase extends PlayScript {
    /**
     * Shared by every scenario; while it stays true, startWithSeason does nothing and
     * PromoScenario keeps the location's name.
     */
    protected static boolean skipSetup = true;
    protected ScenarioController controller;
    private Listener<Event> finishListener = event -> applySeasonAndWait();
    /**
     * Set by startWithSeason and read once the landscape selection finishes; null leaves the
     * season unchanged.
     */
    private String seasonId;
    
    public ScenarioBase(ScenarioController controller2) {
        this.controller = controller2;
    }
    
    private void applySeasonAndWait() {
        App app = this.controller.getContext();
        String str = this.seasonId;
        if (str != null) {
            LocationSession locationSession = app.getModel();
            locationSession.getLocation();
            MomentModel momentModel = locationSession.getMomentModel();
            momentModel.day.setDebugSeasonId(str);
        }
        // The stage model hears the season with the moment model's change; the landscape shows
        // the season's art at once (its sprite tree holds every season).
        app.getModel().getMomentModel().apply();
        beginCapture();
    }

    /**
     * The run is watched on the screen: there is no video capture of the stage here.
     */
    private void beginCapture() {
        onAdvance();
    }

    @Override
    public void start() {
        super.start();
        // Play stays off through onSetup and through the posted queue passes below.
        setPlay(false);
        onSetup();
        final ThreadController dispatchQueue = DispatchQueueRegistry.getCurrent();
        dispatchQueue.flush();
        // playback starts only after several passes of the queue
        dispatchQueue.post(() -> {
            dispatchQueue.flush();
            // setPlay(true) runs in the fifth nested task, and each task is posted only when the
            // one before it runs.
            dispatchQueue.post(() -> {
                dispatchQueue.post(() -> {
                    dispatchQueue.post(() -> {
                        dispatchQueue.post(() -> {
                            System.currentTimeMillis();
                            setPlay(true);
                            return null;
                        });
                        return null;
                    });
                    return null;
                });
                return null;
            });
            return null;
        });
    }

    protected void startWithSeason(String landscapeId, String seasonId) {
        if (!skipSetup) {
            App app = this.controller.getContext();
            this.seasonId = seasonId;
            if (landscapeId != null) {
                // If no landscape is given or no selection task is returned, the season is applied
                // at once; otherwise it is applied when the task's finish signal fires.
                Task2 selectLandscapeTask = app.atomicSelectLandscape(landscapeId, true);
                if (selectLandscapeTask != null) {
                    selectLandscapeTask.onFinishSignal.add(this.finishListener);
                    return;
                }
            }
            applySeasonAndWait();
        }
    }

    protected void onSetup() {
    }

    protected void onAdvance() {
    }
}
