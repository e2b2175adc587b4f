package yo.host.controller;

import app.core.RsSystemContext;
import app.task.CallbackTask;
import rs.lib.util.Utils;
import task.CompositeTask;
import task.TaskEvent;
import yo.host.AppState;
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeClassLoadTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.model.location.Location;

/**
 * Switches the scene to another location, on the GL thread: the stage's location selects the id
 * (on the main thread, as a location selects), then the landscape of that location loads, unless
 * the stage shows it already, and is shown when the task succeeds.
 */
public class SelectLocationTask extends CompositeTask {
    private final YoStage stage;
    private final String locationId;
    private String landscapeId;
    private LandscapeLoadTask landscapeLoadTask;
    private final CallbackTask locationSelectTask = new CallbackTask(task -> selectLocation());

    public SelectLocationTask(YoStage stage, String locationId) {
        this.stage = stage;
        this.locationId = locationId;
        setName("SelectLocationTask, id=" + locationId);
    }

    public String getLocationId() {
        return locationId;
    }

    @Override
    protected void doInit() {
        add(locationSelectTask);
    }

    private void selectLocation() {
        Location location = stage.getStageModel().location;
        RsSystemContext.getInstance().dispatcher.post(() -> {
            if (isFinished()) return null;
            AppState appState = Host.getInstance().getAppState();
            landscapeId = appState.resolveRandomId(appState.findLandscapeId(locationId));
            // The callback runs on the location's thread, the GL thread.
            location.select(locationId, () -> {
                if (!locationSelectTask.isFinished()) locationSelectTask.done();
            });
            return null;
        });
    }

    @Override
    public void doChildFinish() {
        if (landscapeLoadTask != null || isCancelled()) return;
        Landscape current = stage.getLandscape();
        String currentId = current == null || current.info == null ? null : current.info.getId();
        if (currentId != null && Utils.equalsNullSafe(LandscapeInfo.normalizeId(currentId), LandscapeInfo.normalizeId(landscapeId))) return;
        landscapeLoadTask = new LandscapeClassLoadTask(stage, landscapeId);
        add(landscapeLoadTask);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (isSuccess() && landscapeLoadTask != null && !stage.isDisposed()) stage.selectLandscape(landscapeLoadTask.landscape);
    }
}
