/*
 * Keeps an in-memory map of location entities keyed by location id, mirrors the shared location
 * info collection, and persists changes to the location table on background tasks. A listener on
 * each info's change signal marks its entity as save-pending and schedules a delayed call. When
 * that call fires, save() gathers the pending entities and runs one SaveTask at a time, flagging a
 * rerun if a change arrives mid-save. readFromDatabase fills the collection from stored rows,
 * adding the built-in Oxford record when it is absent, while storeLocationInfosToDb writes the
 * whole collection in one batch.
 */
package yo.lib.model.location.database;

import support.core.CrashReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import app.thread.DelayedCall;
import app.task.BackgroundTask;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class LocationRepository {

    /**
     * Writes a fixed list of entities through the DAO's insertAll on a background task. The list
     * is built by getEntitiesForSaving before the task starts, so changes made later go into a
     * later task.
     */
    private class SaveTask extends BackgroundTask {
        private final List<LocationEntity> myEntities;

        public SaveTask(List<LocationEntity> entities) {
            myEntities = entities;
        }

        @Override
        protected void doRun() {
            AppConfig.log(LOG_TAG, "SaveTask() start");
            AppConfig.logFormat(LOG_TAG, "SaveTask() performSave: entities %d", myEntities.size());
            LocationEntity[] some = new LocationEntity[myEntities.size()];
            myEntities.toArray(some);
            OptionsDatabase.geti().locationDao().insertAll(some);
            AppConfig.log(LOG_TAG, "SaveTask() finish");
        }
    }

    private static final String LOG_TAG = "LocationRepository";
    /**
     * Built-in record for Oxford. readLocationInfosFromDb parses it only when the stored rows have
     * no entry under its id.
     */
    public static final String OXFORD_LOCATION_INFO_NODE_STRING = "" +
            "        {\n" +
            "            \"landscape\": \"com.yowindow.village\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:2640729\",\n" +
            "                \"name\": \"Oxford\",\n" +
            "                \"path\": \"2635167/6269131/2640729\",\n" +
            "                \"latitude\": \"51.75\",\n" +
            "                \"longitude\": \"-1.26\",\n" +
            "                \"e_time_zone\": \"01:00\",\n" +
            "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
            "                \"icao\": \"EGTK\",\n" +
            "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
            "            }\n" +
            "        }\n" +
            "\t    ]\n" +
            "    }";

    /**
     * Run by myValidateAction, so several changes in a row can end up in a single save() once the
     * delay runs out.
     */
    private final Runnable onValidate = () -> save();

    private boolean myObservingInfoCollection;
    /**
     * Set when save() is called while a task is running; onSaveTaskFinish then starts one more
     * task instead of a second task running in parallel.
     */
    private boolean myIsSavePending;
    private Task2 myRunningSaveTask;
    /**
     * Detaches itself from the finished task. It then either starts a follow-up task with the
     * entities flagged since the last snapshot, or clears myRunningSaveTask so the next save()
     * starts fresh. Example: if entities A and B both change while a save runs, the pending flag
     * is set and the single follow-up task carries both A and B.
     */
    private Listener onSaveTaskFinish = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            AppConfig.log(LOG_TAG, "onSaveTaskFinish()");

            AppConfig.log(LOG_TAG, "onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
            myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
            if (myIsSavePending) {
                myIsSavePending = false;
                AppConfig.log(LOG_TAG, "restarting save task ...");
                myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                myRunningSaveTask.setName("myRunningSaveTask");
                myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                } catch (OutOfMemoryError e) {
                    AppConfig.logError(LOG_TAG + ", myRunningSaveTask.start(), OutOfMemory");
                }
                return;
            }
            myRunningSaveTask = null;
            AppConfig.log(LOG_TAG, "save finished");
        }
    };
    /**
     * Keyed by location id and kept in step with myInfoListeners, which holds the change listener
     * attached to each entity's info.
     */
    private Map<String, LocationEntity> myEntityMap = new ConcurrentHashMap<>();
    private Map<String, Listener> myInfoListeners = new HashMap<>();
    /**
     * When true, putEntity, removeEntities and onLocationInfoChanged throw unless they run on the
     * UI thread, and getEntity checks the dispatcher thread.
     */
    private boolean myIsMainThreadProtectionEnabled = true;
    /**
     * When false, info changes still update the entity map, but entities are not marked pending
     * and no save is scheduled.
     */
    private boolean myIsStoringToDbEnabled = true;
    private final DelayedCall myValidateAction = new DelayedCall(onValidate, LOG_TAG + ".validate");

    /**
     * Deletes the given rows on a new background task. removeEntities has already dropped them
     * from both maps, so only the stored rows remain to be removed.
     */
    private void deleteEntitiesAsync(List<LocationEntity> entities) {
        new BackgroundTask() {
            @Override
            protected void doRun() {
                AppConfig.logFormat(LOG_TAG, "DeleteTask: run count %d", entities.size());
                LocationEntity[] some = new LocationEntity[entities.size()];
                entities.toArray(some);
                OptionsDatabase.geti().locationDao().delete(some);
                AppConfig.log(LOG_TAG, "DeleteTask: finished");
            }
        }.start();
    }

    /**
     * Collects every entity whose savePending flag is set and clears the flag at the same step, so
     * each change is handed to one task. An entity that changes again later is flagged anew and
     * picked up by the next snapshot.
     */
    private List<LocationEntity> getEntitiesForSaving() {
        Utils.drainQueue();
        Map<String, LocationEntity> map = myEntityMap;
        List<LocationEntity> entities = new ArrayList<>();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            LocationEntity entity = map.get(key);
            if (entity.savePending) {
                entities.add(entity);
                entity.savePending = false;
            }
        }
        return entities;
    }

    /**
     * True only when the location table has no rows at all.
     */
    public static final boolean migrationFromOptionsNeeded() {
        return OptionsDatabase.geti().locationDao().getCount() == 0;
    }

    /**
     * On the first sight of an id, creates a fresh entity. If an entity exists but holds a
     * different info object, removeEntity drops it and its listener. putEntity below then treats
     * the entity as new and attaches a listener to the new info.
     */
    private void onLocationInfoAdded(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null) {
            entity = new LocationEntity();
            entity.locationId = info.getId();
        } else if (entity.locationInfo != info) {
            removeEntity(entity);
        }
        entity.locationInfo = info;
        putEntity(entity);
    }

    private void onLocationInfoChanged(LocationInfo info) {
        if (myIsMainThreadProtectionEnabled && !RsSystemContext.getInstance().isUiThread()) throw new RuntimeException("Not main thread");
        AppConfig.logFormat(LOG_TAG, "onLocationInfoChanged: %s", info.getId());
        LocationEntity entity = myEntityMap.get(info.getId());
        // Only ids registered through onLocationInfoAdded or putEntity have entities, so a change
        // from an untracked info is treated as an error.
        if (entity == null) throw new IllegalStateException("Entity NOT present for " + info.getId());
        entity.locationInfo = info;
        putEntity(entity);
        // The entity map is updated even when storing is off; only the save is skipped.
        if (!myIsStoringToDbEnabled) {
            return;
        }
        entity.savePending = true;
        // Schedules onValidate through the delayed call rather than saving immediately.
        myValidateAction.resume();
    }

    private void onLocationInfoRemoved(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        AppConfig.logFormat(LOG_TAG, "onLocationInfoRemoved: %s has entity %b", info.getId(), entity != null);
    }

    /**
     * Loads the rows into a map by id, where a later row with the same id replaces an earlier one.
     * It then adds each info to the shared collection unless an entry with that id is already
     * there. Rows whose info has a null id are reported and skipped.
     */
    private void readLocationInfosFromDb(LocationDao dao) throws JSONException {
        List<LocationEntity> entities = dao.getAll();
        Map<String, LocationInfo> map = new HashMap<>();
        int n = entities.size();
        for (int i = 0; i < n; i++) {
            LocationEntity e = entities.get(i);
            map.put(e.locationId, e.locationInfo);
        }

        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String id = (String) pair.getKey();
            LocationInfo info = (LocationInfo) pair.getValue();
            if (info.getId() == null) {
                CrashReporter.report("locationId", id);
                CrashReporter.report("info.toString()", info.toString());
                CrashReporter.report(new IllegalStateException("info.id is null"));
                continue;
            }
            ServerLocationInfo serverInfo = info.getServerInfo();
            // A city found only among the loaded rows is put into the collection before the
            // district itself.
            if (serverInfo.isDistrict()) {
                // A district needs its city to be present in the collection
                String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
                LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
                if (cityInfo == null) {
                    cityInfo = map.get(cityId);
                    if (cityInfo == null) {
                        CrashReporter.report("id", id);
                        CrashReporter.report("cityId", cityId);
                        CrashReporter.report(new IllegalStateException("cityInfo missing"));
                        // Only this district is skipped; the remaining rows and the Oxford fallback
                        // below are still read.
                        continue;
                    }else {
                        LocationInfoCollection.geti().put(cityInfo);
                    }
                }
            }

            if (LocationInfoCollection.geti().get(id) == null) {
                LocationInfoCollection.geti().put(info);
            }

            // Runs for each row that passed the checks, including one whose id the collection
            // already held.
            info.setThreadController(RsSystemContext.getInstance().dispatcher);
        }

        // Oxford is always added when it is not stored in the database
        if (!map.containsKey("gn:2640729")) {
            JSONObject json = new JSONObject(OXFORD_LOCATION_INFO_NODE_STRING);
            LocationInfo info = new LocationInfo(null);
            info.setThreadController(RsSystemContext.getInstance().dispatcher);
            // A failure to parse the built-in record is fatal, unlike bad stored rows, which are
            // only reported.
            if (!info.readJson(json)) {
                throw new RuntimeException("oxford data are broken");
            }
            LocationInfoCollection.geti().put(info);
        }
    }

    /**
     * Drops both map entries and detaches the info listener. The stored row stays in place;
     * removeEntities deletes it separately.
     */
    private void removeEntity(LocationEntity entity) {
        AppConfig.logFormat(LOG_TAG, "removeEntity: %s", entity.locationId);
        myEntityMap.remove(entity.locationId);
        Listener listener = myInfoListeners.remove(entity.locationId);
        if (listener != null) {
            entity.locationInfo.getOnChange().remove(listener);
        }
    }

    /**
     * Expects storing to be enabled and must run on the dispatcher thread. If a task is already
     * running, it only sets myIsSavePending, and onSaveTaskFinish starts the next task.
     */
    private void save() {
        AppConfig.log(LOG_TAG, "save()");
        Utils.assertTrue(myIsStoringToDbEnabled, "Storing disabled!");
        if (!myIsStoringToDbEnabled) {
            return;
        }
        RsSystemContext.getInstance().dispatcher.checkThread();
        if (myRunningSaveTask != null) {
            AppConfig.log(LOG_TAG, "save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }
        AppConfig.log(LOG_TAG, "saving...");
        myRunningSaveTask = new SaveTask(getEntitiesForSaving());
        myRunningSaveTask.setName("myRunningSaveTask");
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
        try {
            myRunningSaveTask.start();
        }catch (OutOfMemoryError e) {

        }
    }

    public LocationEntity getEntity(String id) {
        if (myIsMainThreadProtectionEnabled) RsSystemContext.getInstance().dispatcher.checkThread();
        return myEntityMap.get(id);
    }

    /**
     * Wires the collection's added and removed signals once; a second call throws rather than
     * attaching the listeners twice.
     */
    public void observeLocationInfoCollection() {
        if (myObservingInfoCollection) throw new IllegalStateException("Already observing");
        LocationInfoCollection.geti().onInfoAdded.add((info) -> onLocationInfoAdded(info));
        LocationInfoCollection.geti().onInfoRemoved.add((info) -> onLocationInfoRemoved(info));
        myObservingInfoCollection = true;
    }

    /**
     * Handles three cases. A new id gets a listener on its info. An existing id with a different
     * info object has its listener moved from the old info to the new one. An existing id with the
     * same info only replaces the map entry. Example: putting id X twice with the same info leaves
     * one listener, so the assertion below, which checks that the listener count equals the entity
     * count, still holds.
     */
    public void putEntity(LocationEntity entity) {
        if (myIsMainThreadProtectionEnabled && !RsSystemContext.getInstance().isUiThread()) throw new RuntimeException("Not main thread");
        Map<String, LocationEntity> map = myEntityMap;
        boolean isNewEntity = !map.containsKey(entity.locationId);
        boolean newLocationInfo = !isNewEntity && map.get(entity.locationId).locationInfo != entity.locationInfo;
        if (newLocationInfo) {
            Listener listener = myInfoListeners.remove(entity.locationId);
            map.get(entity.locationId).locationInfo.getOnChange().remove(listener);
        }

        if (isNewEntity || newLocationInfo) {
            // Reads entity.locationInfo when the listener fires, not when it is created, so it
            // follows later replacements on the same entity object.
            Listener listener = (event) -> onLocationInfoChanged(entity.locationInfo);
            myInfoListeners.put(entity.locationId, listener);
            entity.locationInfo.getOnChange().add(listener);
        }

        map.put(entity.locationId, entity);
        Utils.assertEquals(myInfoListeners.size(), map.size());
        if (!myIsStoringToDbEnabled) return;
    }

    /**
     * Must not run on a worker thread. JSON parse errors are rethrown unchecked.
     */
    public void readFromDatabase() {
        AppConfig.log(LOG_TAG, "readFromDatabase");
        Utils.assertNotWorkerThread();
        try {
            readLocationInfosFromDb(OptionsDatabase.geti().locationDao());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unknown ids are ignored. If none of the ids match, nothing is logged, removed or deleted.
     */
    public void removeEntities(List<String> ids) {
        if (myIsMainThreadProtectionEnabled && !RsSystemContext.getInstance().isUiThread()) throw new RuntimeException("Not main thread");
        List<LocationEntity> entities = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            LocationEntity entity = myEntityMap.get(ids.get(i));
            if (entity == null) {
                continue;
            }
            entities.add(entity);
        }
        if (entities.isEmpty()) {
            return;
        }

        AppConfig.logFormat(LOG_TAG, "removeEntities: %d", entities.size());
        for (int i = 0; i < entities.size(); i++) {
            removeEntity(entities.get(i));
        }

        // The delete task is always started from the UI thread; a call from any other thread posts
        // the start there.
        if (RsSystemContext.getInstance().isUiThread()) {
            deleteEntitiesAsync(entities);
        }else {
            RsSystemContext.getInstance().getHandler().post(() -> {
                deleteEntitiesAsync(entities);
            });
        }

    }

    public void setMainThreadProtectionEnabled(boolean enabled) {
        myIsMainThreadProtectionEnabled = enabled;
    }

    public void setStoringToDbEnabled(boolean enabled) {
        myIsStoringToDbEnabled = enabled;
    }

    /**
     * Builds a new entity for every info in the collection and writes them all in one insertAll on
     * the calling thread. The entity map is left untouched and no savePending flags are set.
     */
    public void storeLocationInfosToDb() {
        Utils.assertNotWorkerThread();
        AppConfig.log(LOG_TAG, "storeLocationInfosToDb");
        Map<String, LocationInfo> map = LocationInfoCollection.geti().getMap();
        List<LocationEntity> entities = new ArrayList<>(map.size());
        for (String key: map.keySet()) {
            // The stored id is normalized, but the lookup below still uses the raw collection key.
            String id = LocationUtil.normalizeId(key);
            AppConfig.logFormat(LOG_TAG, "storeLocationInfosToDb: storing %s", id);
            LocationEntity e = new LocationEntity();
            e.locationId = id;
            e.locationInfo = LocationInfoCollection.geti().get(key);
            entities.add(e);
        }
        LocationEntity[] some = new LocationEntity[entities.size()];
        entities.toArray(some);
        OptionsDatabase.geti().locationDao().insertAll(some);
    }
}
