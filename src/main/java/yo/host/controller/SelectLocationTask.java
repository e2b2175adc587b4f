/*
 * Moves the stage to another location through two child tasks of this composite, run one after the
 * other. The first is a callback task: it posts to the system dispatcher, looks the resolved id up
 * in the location info collection, and either selects at once or downloads the info and selects
 * after the download. The location's select callback marks that child done, which triggers
 * doChildFinish. doChildFinish may then add a landscape load task, whose landscape doFinish shows.
 * select sets landscapeId before the child can finish, and doChildFinish and doFinish read it.
 */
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
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Switches the scene to another location, on the GL thread: the stage's location selects the id
 * (on the main thread, as a location selects; a location that LocationInfoCollection lacks gets
 * its info downloaded first), then the landscape of that location loads, unless
 * the stage shows it already, and is shown when the task succeeds.
 */
public class SelectLocationTask extends CompositeTask {
    private final YoStage stage;
    private final String locationId;
    private String landscapeId;
    private LandscapeLoadTask landscapeLoadTask;
    /**
     * Its callback only starts the selection; the select callback in select calls done on it,
     * unless it is already finished.
     */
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
        // Only the location step is added here; doChildFinish adds the landscape load after this
        // child finishes.
        add(locationSelectTask);
    }

    private void selectLocation() {
        Location location = stage.getStageModel().location;
        // The model's location is read now, but the resolving and selecting run in the posted
        // block; the isFinished check drops that work when the task ended before the block ran.
        RsSystemContext.getInstance().dispatcher.post(() -> {
            if (isFinished()) return null;
            LocationManager manager = location.getLocationManager();
            // The resolved id drives the lookup and the download, while select and findLandscapeId
            // use locationId as given.
            String resolvedId = manager.resolveId(LocationUtil.normalizeId(locationId));
            if (LocationInfoCollection.geti().get(resolvedId) != null) {
                select(location);
                return null;
            }
            // A location that the collection lacks gets its info first, as the start does.
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
            request.clientItem = "app";
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
            // The listener fires once on finish and does not look at the download's error, so
            // selection goes ahead after a failed download too.
            task.onFinishSignal.addOnce(e -> select(location));
            task.start();
            return null;
        });
    }

    private void select(Location location) {
        // Returns early when the task ended meanwhile, e.g. cancelled while the info download ran.
        if (isFinished()) return;
        AppState appState = Host.getInstance().getAppState();
        // Set before location.select, so it is ready when the callback lets doChildFinish run.
        landscapeId = appState.resolveRandomId(appState.findLandscapeId(locationId));
        // The callback runs on the location's thread, the GL thread.
        location.select(locationId, () -> {
            // The guard keeps done from being called on a child that is already finished.
            if (!locationSelectTask.isFinished()) locationSelectTask.done();
        });
    }

    @Override
    public void doChildFinish() {
        // Runs after every child: after the landscape load the field is set and it returns, so
        // only the location step's finish can add a child, and never after cancellation.
        if (landscapeLoadTask != null || isCancelled()) return;
        Landscape current = stage.getLandscape();
        String currentId = current == null || current.info == null ? null : current.info.getId();
        // With the same normalized landscape already on the stage, no load is added;
        // landscapeLoadTask stays null, so doFinish leaves the stage alone.
        if (currentId != null && Utils.equalsNullSafe(LandscapeInfo.normalizeId(currentId), LandscapeInfo.normalizeId(landscapeId))) return;
        landscapeLoadTask = LandscapeLoadTaskFactory.build(stage, landscapeId);
        add(landscapeLoadTask);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // The landscape is shown only on success, and only if the stage was not disposed during
        // the load.
        if (isSuccess() && landscapeLoadTask != null && !stage.isDisposed()) stage.selectLandscape(landscapeLoadTask.landscape);
    }
}
