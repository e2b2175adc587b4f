/*
 * Decides, at most once per day, whether to purge stored app data, and hands the work to the
 * shared purge manager as one composite task. purgeIfDue compares the clock with a persisted
 * next-purge time, advances that time, then builds the task through createPurgeTask. The task
 * holds the general appdata purge, switched by a remote setting. It also deletes downloaded photo
 * landscape directories not referenced by any collected location, the village landscape, the
 * wallpaper, the geo location or the random landscape. Which directories to delete is decided when
 * the task is built, but the deletion runs later, when the scheduled task runs.
 */
package yo.host;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.download.FilePurgeManager;
import app.core.AppConfig;
import app.task.ResultTask;
import task.CompositeTask;
import task.Task2;
import s.a.i0.time.DateUtils;
import common.io.file.FileUtil;

import yo.host.settings.HostPreferences;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.wallpaper.model.prefs.WallpaperPrefs;

/**
 * Schedules purging appdata and optionally other stuff
 */
public class AppdataPurgeScheduler {

  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
   */
  private static long PURGE_INTERVAL_MS = 24 * 60 * 60 * 1000; // once a day

  private Task2 createPurgeTask() {
        CompositeTask result = new CompositeTask();
        RemoteConfigController settings = Host.getInstance().getSettings();
        // The appdata file purge is added only when the remote flag "purge_appdata" is true; the
        // landscape cleanup is added independently of it.
        if (settings.getBooleanValue("purge_appdata")) {
            result.add(new PurgeAppdataFilesTask());
        }

        Set<String> locationIds = LocationInfoCollection.geti().cloneCollectedIds();
        Task2 task = createPurgeUnusedServerPhotoLandscapesTask(locationIds);
        if (task != null) {
          result.add(task);
        }

        // The composite can be empty when the flag is off and the landscape scan returned null.
        return result;
    }

    public void purgeIfDue() {
        AppConfig.log("onPurgeTime()");
        long lastPurgeTime = HostPreferences.getNextPurgeTime();
        long time = DateUtils.now();
        // A NaN stored time lets the purge run at once. Otherwise it runs only when now is
        // strictly past the stored time.
        if (!DateUtils.isNaN(lastPurgeTime)) {
            if (time <= lastPurgeTime) {
                return;
            }
        }

        // The next due time is written before the task is built and scheduled. Example: a purge at
        // time T stores T + 86,400,000, and every call up to and including that moment returns
        // early.
        HostPreferences.setNextPurgeTime(time + PURGE_INTERVAL_MS);
        Task2 purgeTask = this.createPurgeTask();
        FilePurgeManager.getInstance().schedulePurge(purgeTask);
    }


  private Task2 createPurgeUnusedServerPhotoLandscapesTask(Set<String> locationIds) {
    File landscapesDir = LandscapeServer.resolveFile("landscape");
    // With no landscape directory on disk there is nothing to delete, and null tells
    // createPurgeTask to add no task.
    if (!landscapesDir.exists()) return null;

    // Holds the short ids of remote landscapes still in use. Subdirectory names under the
    // landscape directory are matched against these.
    Set<String> activeLandscapeIds = new HashSet<>();
    
    LocationInfoCollection locationCollection = LocationInfoCollection.geti();
    
    for (String locationId : locationIds) {
      LocationInfo info = locationCollection.get(locationId);
      ServerLocationInfo serverInfo = info.getServerInfo();
      // A district whose city is absent from the collection is reported to Crashlytics, and the
      // location is skipped without adding its landscape.
      if (serverInfo.isDistrict()) {
        String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
        if (LocationInfoCollection.geti().get(cityId) == null) {
          com.crashlytics.android.Crashlytics.setString("locationId", locationId);
          com.crashlytics.android.Crashlytics.setString("cityId", cityId);
          com.crashlytics.android.Crashlytics.logException(new IllegalStateException("cityInfo missing"));
          continue;
        }
      }
      
      String landscapeId = info.findLandscapeId();
      // Only remote landscape ids go into the set.
      if (!LandscapeInfo.isRemote(landscapeId)) continue;
      activeLandscapeIds.add(PhotoLandscape.parseShortId(landscapeId));
    }
    
    if (LandscapeInfo.isRemote("com.yowindow.village")) {
      activeLandscapeIds.add(PhotoLandscape.parseShortId("com.yowindow.village"));
    }
    
    String wallpaperId = WallpaperPrefs.getLandscapeId();
    if (LandscapeInfo.isRemote(wallpaperId)) {
      activeLandscapeIds.add(PhotoLandscape.parseShortId(wallpaperId));
    }
    
    LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
    GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
    if (geoLocationInfo != null) {
      String landscapeId = geoLocationInfo.getLandscape();
      if (LandscapeInfo.isRemote(landscapeId)) {
        activeLandscapeIds.add(PhotoLandscape.parseShortId(landscapeId));
      }
    }
    RandomLandscape randomLandscape = Host.getInstance().getAppState().getRandomLandscape();
    
    // Both the current and the next id of the random landscape are kept.
    String landscapeId = randomLandscape.getCurrentId();
    if (LandscapeInfo.isRemote(landscapeId)) {
      activeLandscapeIds.add(PhotoLandscape.parseShortId(landscapeId));
    }
    
    landscapeId = randomLandscape.getNextId();
    if (LandscapeInfo.isRemote(landscapeId)) {
      activeLandscapeIds.add(PhotoLandscape.parseShortId(landscapeId));
    }
    
    // The filter runs now. It selects subdirectories whose name is not an active short id, and
    // plain files are never selected. A directory with no matching LandscapeInfo is still selected
    // after the mismatch is reported. Example: active {a}, entries a/, b/ and file c: only b is
    // selected.
    File[] dirs = landscapesDir.listFiles((dir, name) -> {
      if (!new File(dir, name).isDirectory()) {
        return false;
      }
      if (activeLandscapeIds.contains(name)) {
        return false;
      }
      String landscapeId1 = LandscapeServer.resolvePhotoLandscapeUrl(name);
      LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId1);
      if (info == null) {
        
        com.crashlytics.android.Crashlytics.logException(new RuntimeException("info missing for a photo landscape on disk while purging"));
        com.crashlytics.android.Crashlytics.setString("landscapeId", landscapeId1);
      }
      return true;
    });
    // listFiles returns null when the directory cannot be listed, and then no task is created.
    if (dirs == null) return null;

    if (dirs.length > 0) {
      AppConfig.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + dirs.length);
    }
    // The task deletes exactly the directories captured above, each recursively. Directories that
    // appear after this point are not touched.
    return new ResultTask() {
      @Override
      protected void doRun() {
        for (File dir : dirs) {
          AppConfig.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
          FileUtil.deleteRecursively(dir);
        }
      }
    };
  }
}
