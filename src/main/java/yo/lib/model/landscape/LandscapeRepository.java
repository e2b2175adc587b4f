/*
 * Keeps LandscapeInfoCollection and the stored landscape records in step. readFromDatabase first
 * puts the built-in landscapes into the collection. It then reads every stored entity, creates
 * infos for ids the collection lacks and copies the stored state onto each info.
 * observeInfoCollection registers a listener that picks out the ids whose change deltas cover the
 * whole info. For each such id it fills an entity from the current info and writes the entities in
 * a background task. myEntityMap holds one entity per id, whether loaded or created, so later
 * changes refill the same object.
 */
package yo.lib.model.landscape;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.AppConfig;
import support.core.DebugFlags;
import app.task.BackgroundTask;
import app.core.RsSystemContext;

import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta;
import yo.lib.gl.stage.landscape.LandscapeInfoDelta;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;

import host.model.landscape.natives.NativeLandscapeIds;

/**
 * Responsible for reading all saved landscapes,
 * observing for changes in LandscapeInfoCollection
 * and its items and saving changes into database.
 */
public class LandscapeRepository {
	private static final String LOG_TAG = "LandscapeRepository";
	public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";
	private HashMap<String, LandscapeInfoEntity> myEntityMap = new HashMap<>();
	/**
	 * An id is stored only if at least one of its deltas has all set. For example, deltas
	 * [all=false, all=true] select the id, and the loop stops at the first match.
	 */
	private final Listener<Event> onLandscapeCollectionChange = (event) -> {
		
		LandscapeInfoCollectionDelta delta = (LandscapeInfoCollectionDelta) ((DataEvent) event).data;
		HashMap<String, ArrayList<LandscapeInfoDelta>> map = delta.map;
		
		HashSet<String> ids = new HashSet<>();
		
		for (String id: map.keySet()) {
			ArrayList<LandscapeInfoDelta> deltaArray = map.get(id);
			for (int i = 0; i < deltaArray.size(); i++) {
				LandscapeInfoDelta deltaItem = deltaArray.get(i);
				if (deltaItem.all) {
					ids.add(id);
					break;
					}
				}
			}
		
		// Partial changes alone cause no write.
		if (ids.isEmpty()) return;
		
		handleLandscapeChange(ids);
		};
	
	/**
	 * Adds the native landscapes to LandscapeInfoCollection.
	 */
	private void addNativeLandscapes() {
		List<String> nativeIds = NativeLandscapeIds.getIds();
		for (int i = 0; i < nativeIds.size(); i++) {
			// Built-in landscapes get an info and a manifest name but no stored state, until
			// readFromDatabase applies a matching entity.
			LandscapeInfo info = new LandscapeInfo(nativeIds.get(i), RsSystemContext.getInstance().dispatcher);
			// A built-in landscape's manifest names it after its id: "com.yowindow.village" is "Village".
			String name = nativeIds.get(i).substring(nativeIds.get(i).lastIndexOf('.') + 1);
			LandscapeManifest manifest = new LandscapeManifest();
			manifest.setName(Character.toUpperCase(name.charAt(0)) + name.substring(1));
			info.setManifest(manifest);
			LandscapeInfoCollection.geti().put(info);
			}
		}
	
	private void handleLandscapeChange(Set<String> ids) {
		AppConfig.logInfo(LOG_TAG, "handleLandscapeChange: count=%d", ids.size());
		// Entities are filled on the calling thread from the current info values; only the insert
		// runs in the background.
		List<LandscapeInfoEntity> entities = new ArrayList<>();
		for (String id: ids) {
			LandscapeInfoEntity entity = updateEntity(id);
			// Null only when the id is no longer in the collection; that id is left out of the
			// write.
			if (entity == null) continue;
			AppConfig.logTrace(LOG_TAG, "handleLandscapeChange: updating %s", id);
			entities.add(entity);
			}
		
		new BackgroundTask(){
			@Override
			protected void doRun() {
				LandscapeDao dao = OptionsDatabase.geti().landscapeDao();
				LandscapeInfoEntity[] armray = new LandscapeInfoEntity[entities.size()];
				entities.toArray(armray);
				AppConfig.logInfo(LOG_TAG, "storing %d entities", armray.length);
				// All changed entities go to the database in a single insert call.
				dao.insertAll(armray);
				AppConfig.log(LOG_TAG, "storing finished");
				}
			}.start();
		}
	
	/**
	 * Mapping landscapeInfoEntity into landscapeInfo
	 */
	private void readInfo(LandscapeInfo target, LandscapeInfoEntity landscapeInfoEntity) {
		target.setNew(landscapeInfoEntity.isNew);
		target.setNotified(landscapeInfoEntity.isNotified);
		target.setReloadPending(landscapeInfoEntity.isReloadPending);
		target.setTimestamp(landscapeInfoEntity.timestamp);
		// Orientation slot 2 holds the landscape-orientation data and slot 1 the portrait data,
		// matching updateEntity.
		target.setOrientationInfo(2, landscapeInfoEntity.landscapeOrientationInfo);
		target.setOrientationInfo(1, landscapeInfoEntity.portraitOrientationInfo);
		target.setFilesExpirationGmt(landscapeInfoEntity.filesExpirationGmt);
		}
	
	/**
	 * Creates new LandscapeInfoEntity if missed.
	 * Fills included data from corresponded landscapeInfo
	 */
	private LandscapeInfoEntity updateEntity(String id) {
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(id);
		rs.lib.util.Utils.assertNotNull(landscapeInfo, "landscapeInfo null");
		// The assertion reports a missing info, and the null return lets the caller skip it.
		if (landscapeInfo == null) return null;
		
		LandscapeInfoEntity entity = myEntityMap.get(id);
		// Ids never read from the database get a new entity, which is kept so later changes reuse
		// it.
		if (entity == null) {
			if (DebugFlags.analyticsEnabled) {
				AppConfig.logInfo(LOG_TAG, "updateEntity: creating entity %s", id);
				}
			entity = new LandscapeInfoEntity();
			myEntityMap.put(id, entity);
			}
		entity.landscapeId = landscapeInfo.getId();
		entity.isNew = landscapeInfo.isNew();
		entity.isNotified = landscapeInfo.isNotified();
		entity.isReloadPending = landscapeInfo.isReloadPending();
		entity.timestamp = landscapeInfo.getTimestamp();
		entity.landscapeOrientationInfo = landscapeInfo.getOrientationInfo(2).copy();
		entity.portraitOrientationInfo = landscapeInfo.getOrientationInfo(1).copy();
		entity.filesExpirationGmt = landscapeInfo.getFilesExpirationGmt();
		return entity;
		}
	
	/**
	 * We need to observe for landscapes changes. New and some kind of updated are going to be saved in database.
	 */
	public void observeInfoCollection() {
		LandscapeInfoCollection.geti().onChange.add(onLandscapeCollectionChange);
		}
	
	/**
	 * Reads saved landscape records from the database into LandscapeInfoCollection.
	 */
	@SuppressLint("WrongThread")
	public void readFromDatabase() {
		// Built-in landscapes are added first, so a stored entity for a built-in id updates the
		// existing info instead of creating a new one.
		addNativeLandscapes();
		long now = System.currentTimeMillis();
		// The database read runs on the calling thread; the annotation only silences the lint
		// thread check.
		List<LandscapeInfoEntity> entities = OptionsDatabase.geti().landscapeDao().getAll();
		
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		for (int i = 0; i < entities.size(); i++) {
			LandscapeInfoEntity entity = entities.get(i);
			// Remembering each loaded entity makes later changes refill it rather than create a
			// second object for the id.
			myEntityMap.put(entity.landscapeId,  entity);
			LandscapeInfo info = collection.get(entity.landscapeId);
			if (info == null) {
				info = new LandscapeInfo(entity.landscapeId, RsSystemContext.getInstance().dispatcher);
				collection.put(info);
				}
			readInfo(info, entity);
			}
		
		long spentTime = System.currentTimeMillis() - now;
		AppConfig.logInfo(LOG_TAG, "readFromDatabase: %d records in %d ms", entities.size(), spentTime);
	}
}
