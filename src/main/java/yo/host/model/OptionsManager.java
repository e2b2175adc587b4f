/*
 * Bridges the persisted options JSON and the live models. load reads locations, location lists,
 * unit system, widgets and weather from the read options into LocationManager,
 * LocationInfoCollection, UnitManager, WidgetManager and WeatherManager, then purges unused
 * locations. subscribeListeners wires changes back: location and location-info changes rewrite or
 * drop nodes in the write options and invalidate them, weather provider changes write the weather
 * node, and the before-save signal writes unit system and widgets. Reads go through
 * Options.getRead() and writes through Options.getWrite(); updateLandscapeReferences remaps
 * landscape ids across locations, geolocation and wallpaper prefs.
 */
package yo.host.model;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.json.JsonUtil;
import support.core.Logger;
import app.event.Event;
import app.event.Listener;
import app.astro.events.GeoPosition;
import support.lib.unit.UnitManager;
import support.lib.unit.UnitSystem;

import rs.lib.util.Utils;

import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.weather.WeatherManager;
import yo.wallpaper.model.prefs.WallpaperPrefs;
import yo.widget.WidgetManager;

public class OptionsManager {
    /**
     * Model that owns the LocationManager and WidgetManager and reports which location ids are in
     * use; set once at construction.
     */
    private HostModel host;

    /**
     * Unit system and widgets are written only here, just before the options are saved, not on
     * each change.
     */
    private Listener<Object> onBeforeSaveListener = (Listener<Object>) event -> saveOptions();

    /**
     * Rewrites both location lists into the write options, drops the legacy locations node, then
     * invalidates the options; the dispatcher's thread check runs first.
     */
    private Listener locationsChangeListener = (Listener<Event>) event -> {
        RsSystemContext.getInstance().dispatcher.checkThread();
        writeLocationLists();
        dropLocationsNode();
        Options.getWrite().invalidate();
    };

    /**
     * Writes the weather manager's state into the weather node; unlike the location listeners it
     * does not invalidate the options.
     */
    private Listener weatherChangeListener = event -> {
        JSONObject obj = JsonUtil.getObject(Options.getWrite().getJson(), "weather", true);
        WeatherManager.geti().writeJson(obj);
    };

    /**
     * A change to any location info makes the legacy locations node stale, so only that node is
     * dropped, leaving the lists as they are, before invalidating.
     */
    private Listener infoChangeListener = (Listener<Event>) event -> {
        RsSystemContext.getInstance().dispatcher.checkThread();

        dropLocationsNode();
        Options.getWrite().invalidate();
    };

    public OptionsManager(HostModel host) {
        this.host = host;
    }

    /**
     * Checks the read JSON for the node but removes it from the write JSON; once locations are
     * stored in the repository the node only serves migration, so the first later change drops it.
     */
    private void dropLocationsNode() {
        if (JsonUtil.getObjectOrNull(Options.getRead().getJson(), "locations") != null){
            AppConfig.log("Options", "handleLocationInfosUpdate: dropping locations node");
            JsonUtil.removeKey(Options.getWrite().getJson(), "locations");
        }
    }

    /**
     * Removes every location info that the host does not report as used and that is not the
     * fallback home, first from the collection one by one, then from the repository in one batch.
     * Ids are compared normalized; for example, with 10 infos of which 7 are used and the fallback
     * is an unused one, 2 are purged and the log reads unused 2 of 10.
     */
    private void purgeLocations() {
        HashSet<String> usedSet = host.collectLocationIds();
        LocationInfoCollection locationInfos = LocationInfoCollection.geti();
        Map<String, LocationInfo> map = locationInfos.getMap();
        List<String> purgeList = new ArrayList<>();
        for (String id : map.keySet()) {
            id = LocationUtil.normalizeId(id);
            if (usedSet.contains(id)) continue;
            // Oxford is kept as the fallback home location
            if (LocationUtil.normalizeId("2640729").equals(LocationUtil.normalizeId(id))) continue;
            purgeList.add(id);
        }
        AppConfig.logFormat("Options", "purgeLocations: unused %d of %d", (Object)purgeList.size(), map.size());
        // With nothing to purge, the repository call is skipped.
        if (purgeList.isEmpty()) return;
        for (int i = 0; i < purgeList.size(); i++) {
            String id = LocationUtil.stripGn(purgeList.get(i));
            LocationInfo purgeInfo = map.get(id);
            AppConfig.log("location purged, id=" + id);
            locationInfos.remove(purgeInfo);
            // This check runs after the removal: purging the fallback home aborts with an
            // exception, since setOxfordAsHome looks it up in the collection.
            if (purgeInfo.getServerInfo().getId().equals("gn:2640729")) throw new IllegalStateException("removing Oxford");
        }
        YoRepository.geti().getLocationRepository().removeEntities(purgeList);
    }

    /**
     * Locations are loaded before the lists that reference them, the home id is checked after the
     * lists are read, and purging comes last so it sees the final set of used ids. A JSONException
     * is rethrown unchecked, so a malformed node fails the whole load.
     */
    private void readFromOptions() {
        try {
            // Only while the repository still needs migrating are locations read from the options
            // JSON and stored to the database.
            boolean migrationFromOptionsNeeded = LocationRepository.migrationFromOptionsNeeded();
                AppConfig.logFormat("Options", "readFromOptions: migrate locations from options %b", migrationFromOptionsNeeded);
            if (migrationFromOptionsNeeded) {
                loadLocationsFromJson();
                YoRepository.geti().getLocationRepository().storeLocationInfosToDb();
            }
            readLocationLists();

            String homeId = host.getLocationManager().resolveHomeId();
            Host.getInstance().getAppState().refresh();
            // If the resolved home id has no location info, the id is reported and the fallback
            // home is installed rather than leaving home unresolved.
            if (LocationInfoCollection.geti().get(homeId) == null) {
                Crashlytics.setString("homeId", homeId);
                Crashlytics.logException(new IllegalStateException("homeInfo is null, Oxford assigned"));
                setOxfordAsHome();
            }
            readUnitSystem();
            readWidgets();
            readWeather();

            purgeLocations();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two passes: the first parses each array entry into a LocationInfo keyed by its normalized
     * server id, the second puts them into the shared collection. Entries already in the
     * collection are kept, not replaced.
     */
    private void loadLocationsFromJson() throws JSONException {
        JSONArray array = JsonUtil.getArray(Options.getRead().getJson(), "locations/location");
        // With no stored locations node, a built-in JSON list of demo entries is parsed instead,
        // so the collection still gets locations.
        if (array == null) {
            array = new JSONObject("{\n\t\t\"location\" :[\n\t\t{\n         \"landscape\": \"com.yowindow.town\",\n\t\t  \"demo\": \"true\",\n         \"server\": {\n             \"id\": \"gn:3067696\",\n             \"name\": \"Prague\",\n             \"path\": \"3077311/3067695/3067696\",\n             \"latitude\": \"50.09\",\n             \"longitude\": \"14.42\",\n             \"e_time_zone\": \"2:00\",\n             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n             \"icao_id\": \"LKKB\",\n             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n            }\n        },\n        {\n\t\t     \"demo\": \"true\",\n            \"server\": {\n\"icao_distance\": \"1.82548\",\n\"id\": \"5128581\",\n\"latitude\": \"40.71\",\n\"longitude\": \"-74.01\",\n\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n\"p\": \"8175133\",\n\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n\"elevation\": \"57\",\n\"e_time_zone\": \"-5:00\",\n\"path\": \"6252001/5128638/5128581\",\n\"landscapes\": {\n\"l\": [\n{\n\"id\": \"640\",\n\"name\": \"Empire State Building\",\n\"v\": \"9\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"150\",\n\"name\": \"Liberty Statue\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"203\",\n\"name\": \"Lower Manhattan\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"geoname_id\": \"5128581\",\n\"name\": \"New York skyline\",\n\"id\": \"204\"\n},\n{\n\"id\": \"210\",\n\"name\": \"Brooklyn Bridge\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"147\",\n\"name\": \"Chrysler Building\",\n\"geoname_id\": \"5128581\"\n}\n]\n},\n\"country_name\": \"United States\",\n\"icao_name\": \"MANHATTAN/DWNTWN\",\n\"name\": \"New York\",\n\"icao_id\": \"KJRB\"\n}\n\t\t  },\n         {\n             \"landscape\": \"com.yowindow.valley\",\n\t\t      \"demo\": \"true\",\n             \"server\": {\n                 \"id\": \"gn:2775220\",\n                 \"name\": \"Innsbruck\",\n                 \"path\": \"2782113/2763586/2775220\",\n                 \"latitude\": \"47.26\",\n                 \"longitude\": \"11.39\",\n                 \"e_time_zone\": \"2:00\",\n                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n                 \"icao_id\": \"LOWI\",\n                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n                 \"currentProviderId\": \"metar\",\n                 \"forecastProviderId\": \"yrno\"\n             }\n         },\n\n\n        {\n            \"landscape\": \"com.yowindow.oriental\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:1850147\",\n                \"name\": \"Tokyo\",\n                \"path\": \"1861060/1850144/1850147\",\n                \"latitude\": \"35.61\",\n                \"longitude\": \"139.58\",\n                \"e_time_zone\": \"9:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"RJTT\",\n                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n            }\n        },\n        {\n            \"landscape\": \"com.yowindow.seaside\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:5368361\",\n                \"name\": \"Los Angeles\",\n                \"path\": \"6252001/5332921/5368361\",\n                \"latitude\": \"34.05\",\n                \"longitude\": \"-118.24\",\n                \"e_time_zone\": \"-8:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"KCQT\",\n                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n            }\n        },\n        {\n  \"demo\": \"true\",\n  \"server\": {\n    \"id\": \"2643743\",\n    \"name\": \"London\",\n    \"path\": \"2635167/6269131/2643743\",\n    \"latitude\": \"51.51\",\n    \"longitude\": \"-0.13\",\n    \"p\": \"7556900\",\n    \"elevation\": \"25\",\n    \"country_name\": \"United Kingdom\",\n    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n    \"e_time_zone\": \"01:00\",\n    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n    \"feature_code\": \"PPLC\",\n    \"icao_id\": \"EGRB\",\n    \"landscapes\": {\n        \"l\": [\n        {\n            \"id\": \"1717\",\n                \"v\": \"2\",\n            \"name\": \"Shard and Bridge Tower\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"id\": \"558\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"3\",\n            \"name\": \"Parliament\"\n        },\n        {\n            \"name\": \"Saint Paul Cathedral\",\n                \"v\": \"3\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"504\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"v\": \"2\",\n            \"name\": \"Ayuntamiento\",\n            \"id\": \"1852\"\n        },\n        {\n            \"id\": \"506\",\n                \"geoname_id\": \"2643743\",\n            \"name\": \"Tower Bridge\",\n            \"v\": \"3\"\n        },\n        {\n            \"id\": \"505\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"2\",\n            \"name\": \"Tower\"\n        },\n        {\n            \"v\": \"2\",\n                \"name\": \"London skyline\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"502\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"name\": \"Buckingham Palace\",\n            \"v\": \"2\",\n            \"id\": \"501\"\n        },\n        {\n            \"id\": \"1851\",\n                \"name\": \"North Bank\",\n            \"v\": \"2\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"name\": \"The Shard 2\",\n                \"geoname_id\": \"2643743\",\n            \"id\": \"2223\"\n        }\n]\n    }\n    }\n    }\n]\n       }")
                    .getJSONArray("location");
        }
        // A later entry with the same normalized id replaces an earlier one here.
        HashMap<String, LocationInfo> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject locationJson = array.getJSONObject(i);
            String id = LocationUtil.normalizeId(JsonUtil.getString(JsonUtil.getObject(locationJson, "server", false), "id"));
            LocationInfo info = new LocationInfo(null);
            info.readJson(locationJson);
            map.put(id, info);
        }
        for (Map.Entry<String, LocationInfo> entry : map.entrySet()) {
            String id = entry.getKey();
            LocationInfo info = entry.getValue();
            ServerLocationInfo serverInfo = info.getServerInfo();
            // A district needs its parent city in the collection; when absent, the city is taken
            // from this same array. If the array lacks it too, the district is reported and
            // skipped, and never added.
            if (serverInfo.isDistrict()) {
                String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
                if (LocationInfoCollection.geti().get(cityId) == null) {
                    LocationInfo cityInfo = map.get(cityId);
                    if (cityInfo == null) {
                        Crashlytics.setString("id", id);
                        Crashlytics.setString("cityId", cityId);
                        Crashlytics.logException(new IllegalStateException("cityInfo missing"));
                        continue;
                    }
                    LocationInfoCollection.geti().put(cityInfo);
                }
            }
            // Set before the presence check, so a city already put in by one of its districts
            // still gets its controller on its own turn in the loop.
            info.setThreadController(RsSystemContext.getInstance().dispatcher);
            if (LocationInfoCollection.geti().get(id) == null) {
                LocationInfoCollection.geti().put(info);
            }
        }
    }

    /**
     * Reads the recent and favorite location lists, falling back to the default list.
     */
    private void readLocationLists() throws JSONException {
        // Three cases, with favorites node F and recent node R: F present and R absent reads the
        // recents from F, passing DeviceFlags.enabled; F and R present reads each as stored; F
        // absent reads R, or a built-in default list when R is also absent, and replaces F with
        // the same default list.
        Options options = Options.getRead();
        LocationManager lm = host.getLocationManager();
        JSONObject recentNode = (JSONObject) JsonUtil.getValue(options.getJson(), "recentLocations");
        JSONObject favoritesNode = (JSONObject) JsonUtil.getValue(options.getJson(), "favoriteLocations");
        boolean newInstall = favoritesNode != null;
        boolean useDefaultRecent = newInstall && recentNode == null;
        if (!useDefaultRecent) {
            if (recentNode == null) recentNode = new JSONObject(
                    "\t\t    {\t\t      location: [ \t\t\t\t{id:\"gn:3067696\"},\n" +
                            "\t\t\t\t{id:\"gn:5128581\"},\n" +
                            "\t\t\t\t{id:\"gn:2775220\"},\n" +
                            "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                            "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                            "\t\t      \t{ id:\"gn:2643743\"}\n" +
                            "\t\t\t\t]\n" +
                            "\t\t    }");

            if (!newInstall) {
                favoritesNode = new JSONObject(
                        "\t\t    {\t\t      location: [ \t\t\t\t{id:\"gn:3067696\"},\n" +
                        "\t\t\t\t{id:\"gn:5128581\"},\n" +
                        "\t\t\t\t{id:\"gn:2775220\"},\n" +
                        "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                        "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                        "\t\t      \t{ id:\"gn:2643743\"}\n" +
                        "\t\t\t\t]\n" +
                        "\t\t    }");
            }
        }
        if (useDefaultRecent) {
            lm.readRecentLocationsJson(favoritesNode, DeviceFlags.enabled);
        }
        else {
            lm.readRecentLocationsJson(recentNode);
        }
        lm.readFavoriteLocationsJson(favoritesNode);
        lm.apply();
    }


    private void readUnitSystem() throws JSONException {
        // Selection falls back in two steps: a missing node or key uses the manager's default id,
        // and an id the manager does not know is logged and replaced by us. Custom settings are
        // read only for the custom id, and select runs last, after the system is configured.
        JSONObject jsonNode = JsonUtil.getObjectOrNull(Options.getRead().getJson(), "unitSystem");
        String selectedId = jsonNode != null ?JsonUtil.getString(jsonNode, "selected") : null;
        if (selectedId == null) selectedId = UnitManager.getInstance().getDefaultId();
        UnitSystem system = UnitManager.getInstance().findSystem(selectedId);
        if (system == null) {
            AppConfig.logError("Unexpected unit system, id=" + selectedId);
            selectedId = "us";
            system = UnitManager.getInstance().findSystem(selectedId);
        }
        if (Utils.equalsNullSafe(selectedId, "custom")) {
            JSONObject customNode = JsonUtil.getObjectOrNull(jsonNode, "customUnitSystem");
            // A custom selection without its settings node is logged but still selected, keeping
            // the system's current settings.
            if (customNode == null) AppConfig.logError("customUnitSystem node missing");
            else {
                system.readJson(customNode);
                system.apply();
            }
        }
        UnitManager.getInstance().select(selectedId);
    }

    private void readWeather() {
        Options options = Options.getRead();

        WeatherManager weatherManager = WeatherManager.geti();
        JSONObject weatherNode = (JSONObject)JsonUtil.getValue(options.getJson(), "weather");
        // A missing weather node leaves the weather manager as it was.
        if (weatherNode == null) return;
        weatherManager.readJson(weatherNode);
    }

    private void readWidgets() throws JSONException {
        Options options = Options.getRead();

        WidgetManager widgets = host.getWidgetManager();
        JSONObject widgetsNode = (JSONObject)JsonUtil.getValue(options.getJson(), "widgets");
        // A missing widgets node leaves the widget manager as it was.
        if (widgetsNode != null) {
            widgets.readJson(widgetsNode);
        }
    }

    /**
     * Makes the fallback id the home: points the geolocation info at it and its coordinates, turns
     * geolocation off, clears any fixed home, selects #home and discards the IP location. The
     * fallback must already be in the collection, or the lookup below throws a
     * NullPointerException; purgeLocations keeps it there.
     */
    private void setOxfordAsHome() {
        LocationManager lm = host.getLocationManager();
        String locationId = LocationUtil.normalizeId("2640729");
        GeoLocationInfo geoLocationInfo = lm.getGeoLocationInfo();
        geoLocationInfo.setLocationId(locationId);
        GeoPosition position = LocationInfoCollection.geti().get(locationId).getServerInfo().getEarthPosition();
        geoLocationInfo.setCoordinates(position.getLatitude(), position.getLongitude());
        geoLocationInfo.apply();
        lm.setGeoLocationEnabled(false);
        lm.setFixedHomeId(null);
        lm.selectLocation("#home");
        lm.discardIpLocationInfo();
        lm.apply();
    }

    /**
     * Each list node is replaced by a fresh object before the manager fills it, so entries removed
     * from a list do not survive from the old node. A missing JSON root throws, unlike
     * writeWidgets, which reports and skips.
     */
    private void writeLocationLists() {
        Options options = Options.getWrite();
        if (options.getJson() == null) {
            throw new IllegalStateException("Options.getJson() is null");
        }
        LocationManager lm = host.getLocationManager();

        JsonUtil.removeKey(options.getJson(), "favoriteLocations");
        JSONObject favorites = new JSONObject();
        JsonUtil.putObjectSafe(options.getJson(), "favoriteLocations", favorites);
        lm.writeFavoriteLocationsJson(favorites);

        JsonUtil.removeKey(options.getJson(), "recentLocations");
        JSONObject recent = new JSONObject();
        JsonUtil.putObjectSafe(options.getJson(), "recentLocations", recent);
        lm.writeRecentLocationsJson(recent);
    }

    /**
     * Reuses any existing unitSystem node and overwrites only selected, so a customUnitSystem node
     * written earlier stays when another system is picked and is found again by readUnitSystem if
     * custom is picked later.
     */
    private void writeUnitSystem() throws JSONException {
        JSONObject unitSystemNode = JsonUtil.getOrCreateObject(Options.getWrite().getJson(), "unitSystem");

        UnitSystem system = UnitManager.getInstance().getUnitSystem();
        String id = system.id;
        JsonUtil.putString(unitSystemNode, "selected", id);
        if (Utils.equalsNullSafe(id, "custom")) system.writeJson(JsonUtil.getObject(unitSystemNode, "customUnitSystem", true));
    }

    /**
     * The widgets node is rebuilt from scratch on each save, so widgets the manager no longer
     * holds drop out.
     */
    private void writeWidgets() throws JSONException {
        Options options = Options.getWrite();
        if (options.getJson() == null){
            Crashlytics.logException(new IllegalStateException("options.getJson() is null, skipped"));
            return;
        }

        WidgetManager widgets = host.getWidgetManager();
        JsonUtil.removeKey(options.getJson(), "widgets");
        JSONObject widgetsNode = new JSONObject();
        options.getJson().put("widgets", widgetsNode);
        widgets.writeJson(widgetsNode);
    }

    public void load() {
        readFromOptions();
    }

    /**
     * Attaches the write-back listeners, then tells LandscapeInfoCollection that initialization is
     * complete.
     */
    public void subscribeListeners() {
        host.getLocationManager().onChange.add(locationsChangeListener);
        LocationInfoCollection.geti().onChange.add(infoChangeListener);
        WeatherManager.geti().onProviderChange.add(weatherChangeListener);
        Options.getRead().onBeforeSave.add(onBeforeSaveListener);
        LandscapeInfoCollection.geti().initComplete();
    }

    /**
     * Both writes share one try, so a JSONException from writeUnitSystem skips writeWidgets; the
     * error is logged and not rethrown.
     */
    public void saveOptions() {
        try {
            writeUnitSystem();
            writeWidgets();
        } catch (JSONException je) {
            AppConfig.logError(Logger.formatStackTrace(je));
        }
    }

    /**
     * Reads map and updates all references to landscapes with ones in map
     * @param map keys are old landscapeIds, values are new landscape ids
     */
    public void updateLandscapeReferences(Map<String, String> map) {
        AppConfig.log("Options", "updateLandscapeReferences");
        Utils.drainQueue();
        boolean isAnyUpdated = false;

        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        // Iterates over a copy of the ids, so apply calls that change the collection do not
        // disturb the loop. For example, with map {a: b}, every location whose landscape is a gets
        // b and is applied.
        List<String> infoIdList = new ArrayList<>(infoCollection.cloneCollectedIds());
        for (String id : infoIdList) {
            LocationInfo info = infoCollection.get(id);
            String landscapeId = info.getLandscapeId();
            if (map.containsKey(landscapeId)) {
                info.setLandscapeId(map.get(landscapeId));
                AppConfig.logFormat("Options", "updateLandscapeReferences: updating landscapeId=%s, locationId=%s", landscapeId, id);
                info.apply();
                isAnyUpdated = true;
            }
        }

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
        // The geolocation info, when present, gets the same remapping.
        if (geoLocationInfo != null) {
            String landscapeId = geoLocationInfo.getLandscape();
            if (map.containsKey(landscapeId)) {
                geoLocationInfo.setLandscape(map.get(landscapeId));
                AppConfig.logFormat("Options", "updateLandscapeReferences: updating landscapeId=%s in geolocation", landscapeId);
                geoLocationInfo.apply();
                isAnyUpdated = true;
            }
        }
        // The location manager is invalidated and applied once, and only if some location or the
        // geolocation changed.
        if (isAnyUpdated) {
            locationManager.invalidate();
            locationManager.apply();
        }

        String landscapeId = WallpaperPrefs.getLandscapeId();
        // The wallpaper landscape is remapped on its own, whether or not any location changed; an
        // empty or unset id is left alone.
        if (!TextUtils.isEmpty(landscapeId) && map.containsKey(landscapeId)) {
            WallpaperPrefs.setLandscapeId(map.get(landscapeId));
        }
    }
}
