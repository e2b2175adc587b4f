/*
 * Rewrites landscape ids that contain one fixed directory segment so that they use another, for
 * each location in the collection, the wallpaper preference and the geo location info. Unlike
 * LandscapeIdReplacer, it applies its own fixed rule, and it checks LandscapeInfo.isLocal for
 * locations only. It finishes inside doStart; doFinish then sets the preference flag that
 * MigrationTaskBuilder checks, so the builder stops adding this task.
 */
package yo.host.migration;

import java.util.Map;

import app.core.AppConfig;
import task.Task2;
import task.TaskEvent;

import rs.lib.util.Utils;
import yo.host.Host;
import yo.host.settings.HostPreferences;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.wallpaper.model.prefs.WallpaperPrefs;

public class UnlimitedLandscapeReferencesRenameTask extends Task2 {

    public UnlimitedLandscapeReferencesRenameTask() {
    }

    private String replaceLandscapePath(String id) {
        // String.replace changes every occurrence. An id without the segment comes back equal, and
        // the callers use that equality to skip ids that need no change.
        return id.replace("/SkyPane/", "/SkyPanePro/");
    }

    @Override
    protected void doFinish(TaskEvent e) {
        HostPreferences.setBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        AppConfig.log("UnlimitedLandscapeReferencesRenameTask.doStart()");

        LocationInfoCollection locationCollection = LocationInfoCollection.geti();
        Map<String, LocationInfo> map = locationCollection.getMap();

        for (Map.Entry<String, LocationInfo> entry : map.entrySet()) {
            LocationInfo info = entry.getValue();
            String id = info.getLandscapeId();
            // Only local landscape ids of locations are rewritten here; the wallpaper and geo ids
            // below are checked only for null.
            if (!LandscapeInfo.isLocal(id)) {
                continue;
            }
            String newId = replaceLandscapePath(id);
            // An unchanged id is neither logged nor applied.
            if (Utils.equalsNullSafe(id, newId)) {
                continue;
            }
            AppConfig.log("Migration, location, id=" + info.getId() + ", " + id + " replaced with " + newId);
            info.setLandscapeId(newId);
            info.apply();
        }

        String wallpaperId = WallpaperPrefs.getLandscapeId();
        if (wallpaperId != null) {
            String newId = replaceLandscapePath(wallpaperId);
            if (!Utils.equalsNullSafe(wallpaperId, newId)) {
                AppConfig.log("Migration, wallpaper, " + wallpaperId + " replaced with " + newId);
                WallpaperPrefs.setLandscapeId(newId);
            }
        }

        Host host = Host.getInstance();
        LocationManager manager = host.getModel().getLocationManager();
        GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
        // Here the geo info is checked for null before use; a null skips the geo step, while the
        // manager is still applied below.
        if (geoLocationInfo != null) {
            String id = geoLocationInfo.getLandscape();
            if (id != null) {
                String newId = replaceLandscapePath(id);
                if (!Utils.equalsNullSafe(id, newId)) {
                    AppConfig.log("Migration, geoLocationInfo, " + id + " replaced with " + newId);
                    geoLocationInfo.setLandscape(newId);
                    geoLocationInfo.apply();
                }
            }
        }

        // The collection and the manager are applied once, after every holder has been updated.
        locationCollection.apply();
        manager.apply();
        finish();
    }
}
