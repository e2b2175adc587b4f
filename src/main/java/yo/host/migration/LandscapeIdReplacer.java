/*
 * Rewrites every stored landscape id that the caller's condition accepts, using the caller's
 * replace function. It covers three holders: each entry of the location info collection, the
 * wallpaper preferences and the location manager's geo location info. Null ids are skipped before
 * the condition runs, so neither function is ever called with null. Each changed holder is applied
 * on its own, and the collection and the manager are applied once more after all three passes.
 */
package yo.host.migration;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import rs.lib.util.Utils;

import app.core.AppConfig;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.wallpaper.model.prefs.WallpaperPrefs;

public final class LandscapeIdReplacer {

    /**
     * Replace landscape IDs stored by locations, the wallpaper and the geo location.
     * @param condition if returns true, landscape ID has to be replaced
     * @param replace landscape ID replacer function
     */
    public final void replaceLandscapeIds(Function1<? super String, Boolean> condition,
                                          Function1<? super String, String> replace) {
        Utils.drainQueue();

        // 3 objects store the id of the landscape:
        // LocationInfo, wallpaper, geoLocationInfo of the location manager
        // replace their IDs

        // LocationInfo
        LocationInfoCollection locationCollection = LocationInfoCollection.geti();
        Map<String, LocationInfo> map = locationCollection.getMap();

        for (Map.Entry<String, LocationInfo> entry : map.entrySet()) {
            LocationInfo info = entry.getValue();
            String id = info.getLandscapeId();
            // The condition decides per id. With MoveLandscapesToPermittedStorageTask's
            // movedEntries::containsKey, only ids that are keys of its moved-file map get
            // replaced.
            if (id == null || !condition.invoke(id)) {
                continue;
            }
            String newId = replace.invoke(id);
            AppConfig.logFormat("LandscapeIdReplacer", "replace: location landscapeId " + "%s with %s", id, newId);
            // The new id comes straight from the replace function, and it is written and applied
            // per location right after the change.
            info.setLandscapeId(newId);
            info.apply();
        }

        // wallpaper
        String wallpaperId = WallpaperPrefs.getLandscapeId();
        // The wallpaper id is only rewritten through WallpaperPrefs; no apply call follows here.
        if (wallpaperId != null && condition.invoke(wallpaperId)) {
            String newId = replace.invoke(wallpaperId);
            AppConfig.logFormat("LandscapeIdReplacer", "replace: wallpaper landscapeId " + "%s with %s", wallpaperId, newId);
            WallpaperPrefs.setLandscapeId(newId);
        }

        // geolocation
        Host host = Host.getInstance();
        LocationManager manager = host.getModel().getLocationManager();
        GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
        String id = geoLocationInfo.getLandscape();
        if (id != null && condition.invoke(id)) {
            String newId = replace.invoke(id);
            AppConfig.logFormat("LandscapeIdReplacer", "replace: geolocation landscapeId " + "%s with %s", id, newId);
            geoLocationInfo.setLandscape(newId);
            geoLocationInfo.apply();
        }

        // Both containers are applied last, after every holder that needed a new id has been
        // changed.
        locationCollection.apply();
        manager.apply();
    }
}
