/*
 * Holds the showcase read from the database in myShowcase, with an index from landscape id to
 * server landscape data built from its groups. loadShowcase reads the showcase and its groups. It
 * restores each group's server info either from the whole-response JSON on the entity or from
 * per-group JSON, and it keeps the result only when nothing is held yet. saveAsync replaces
 * everything stored with the given showcase in one background transaction. requestUpdateTask hands
 * out a single CheckShowcaseVersionTask, which the finish callback clears.
 */
package yo.lib.model.landscape;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.util.Utils;

import app.core.AppConfig;
import support.core.CrashReporter;
import task.Task2;
import task.TaskEvent;
import app.task.BackgroundTask;
import app.task.ResultTask;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;

/**
 * Loads the landscape showcase from the database and saves it there.
 */
public class LandscapeShowcaseRepository {
	
	private static final String LOG_TAG = "LandscapeShowcaseRepository";
	
	public static boolean sIsEnabled = true;
	private ResultTask<Showcase> myUpdateTask;
	private Showcase myShowcase;
	/**
	 * Keys are the landscape id as a decimal string, the same form CheckShowcaseVersionTask uses
	 * to look up cached landscapes.
	 */
	private Map<String, ServerLandscapeInfo> myLandscapeMap = new HashMap<>();
	
	/**
	 * Assigns list of low-level server `{@link  ServerGroupInfo}` to `{@link GroupEntity#serverInfo}` from server json cache.
	 */
	private void readShowcaseJson(Showcase cache) {
		List<GroupEntity> groups = cache.groups;
		
		Gson gson = new Gson();
		try {
			// Any exception from parsing or mapping is reported, and these fields stay as they
			// were on the cache.
			ServerShowcaseInfo serverShowcase = gson.fromJson(cache.entity.serverJson, ServerShowcaseInfo.class);
			Map<Long, ServerGroupInfo> map = serverShowcase.groupMap();
			long id;
			for (int i = 0; i < groups.size(); i++) {
				GroupEntity group = groups.get(i);
				id = group.groupId;
				// A group missing from the parsed response gets null server info, and
				// updateLandscapeMap later skips it.
				group.serverInfo = map.get(id);
				}
			cache.entity.versionTimestamp = serverShowcase.versionTimestamp;
			// The version and count come from the JSON, overwriting the values read from the
			// entity row.
			cache.entity.groupCount = serverShowcase.totalGroupCount;
		} catch (Exception e) {
			CrashReporter.companion.report(e);
			}
		}
	
	private void restoreServerGroupInfos(Showcase cache) {
		
		// The whole-response JSON wins when present; otherwise each group is parsed from its own
		// JSON, and groups with empty JSON keep no server info.
		boolean useServerJson = !TextUtils.isEmpty(cache.entity.serverJson);
		AppConfig.logInfo(LOG_TAG, "restoreServerGroupInfos: using server json %b", useServerJson);
		
		if (useServerJson) {
			readShowcaseJson(cache);
			} else {
			List<GroupEntity> groups = cache.groups;
			Gson gson = new Gson();
			
			// we are unwrapping them 'manually'
			for (int i = 0; i < groups.size(); i++) {
				GroupEntity group = groups.get(i);
				String json = group.serverJson;
				if (!TextUtils.isEmpty(json)) {
					group.serverInfo = gson.fromJson(json, ServerGroupInfo.class);
					}
				}
			
			}
		
		}
	
	private synchronized void updateLandscapeMap(Showcase cache) {
		// Cleared first, so a null cache leaves an empty index. Where ids repeat across groups,
		// the later group's entry wins.
		myLandscapeMap.clear();
		
		if (cache == null) {
			return;
			}
		
		for (int i = 0; i < cache.groups.size(); i++) {
			GroupEntity cacheGroup = cache.groups.get(i);
			ServerGroupInfo serverGroup = cacheGroup.serverInfo;
			rs.lib.util.Utils.assertNotNull(serverGroup, "Server group info is null");
			if (serverGroup == null) continue;
			for (int j = 0; j < serverGroup.landscapes.size(); j++) {
				ServerLandscapeInfo serverLandscape = cacheGroup.serverInfo.landscapes.get(j);
				myLandscapeMap.put(Long.toString(serverLandscape.id), serverLandscape);
				}
			}
		AppConfig.logTrace(LOG_TAG, "updateLandscapeMap: size %d", myLandscapeMap.size());
		}

	public ServerLandscapeInfo getLandscapeInfo(String id) {
		return myLandscapeMap.get(id);
		}
	
	/**
	 * Returns showcase saved from async db loading
	 */
	public Showcase getShowcase() {
		return myShowcase;
		}
	
	/**
	 * Loads showcase from db cache
	 */
	public Showcase loadShowcase() {
		long now = System.currentTimeMillis();
		// The database read runs on the calling thread.
		Showcase cache = OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups();
		if (cache != null) {
			restoreServerGroupInfos(cache);
			}
		// The loaded copy becomes the held showcase only if none is held. The fresh object is
		// returned either way, so each caller gets its own copy.
		if (getShowcase() == null) {
			updateLandscapeMap(cache);
			myShowcase = cache;
			}
		AppConfig.logTrace(LOG_TAG, "loadShowcase: finished in %d ms", System.currentTimeMillis() - now);
		return cache;
		}
	
	public ResultTask<Showcase> requestUpdateTask() {
		Utils.drainQueue();
		AppConfig.log(LOG_TAG, "requestUpdateTask");
		// The held task is returned rather than a second one created; the new task is not started
		// here.
		if (myUpdateTask != null) {
			if (!myUpdateTask.isRunning()) {
				throw new IllegalStateException("UpdateTask is running unexpectedly");
				}
			return myUpdateTask;
			}
		
		myUpdateTask = new CheckShowcaseVersionTask(this);
		myUpdateTask.onFinishCallback = onUpdateTaskFinished;
		
		return myUpdateTask;
		}
	
	/**
	 * Synchronized, so concurrent first calls run only one database load.
	 */
	public synchronized Showcase retrieveShowcase() {
		if (getShowcase() != null) {
			return getShowcase();
			}
		
		myShowcase = loadShowcase();
		return getShowcase();
		}
	
	public void saveAsync(Showcase showcase) {
		rs.lib.util.Utils.drainQueue();
		AppConfig.logInfo(LOG_TAG, "saveAsync: %s", showcase);
		// With nothing held, the showcase is adopted at once and the index rebuilt. Otherwise it
		// replaces the held one only after the background write, and the index is not rebuilt
		// here.
		boolean isCacheEmpty = myShowcase == null;
		if (isCacheEmpty) {
			myShowcase = showcase;
			updateLandscapeMap(showcase);
			}
		
		new BackgroundTask(){
			@Override
			protected void doRun() {
				onSaveToDb(showcase);
				if (!isCacheEmpty) {
					myShowcase = showcase;
					}
				}
			}.start();
		}
	
	/**
	 * Called from background thread to save showcase into database
	 * in a transaction.
	 */
	@Deprecated
	private void onSaveToDb(Showcase showcase) {
		AppConfig.logTrace(LOG_TAG, "onSaveToDb");
		OptionsDatabase db = OptionsDatabase.geti();
		ShowcaseDao dao = db.showcaseDao();
		// Delete and inserts run in one transaction, so they commit together and stored rows are
		// never a mix of old and new showcases.
		db.runInTransaction(() -> {
			dao.deleteAll();
			ShowcaseEntity entity = showcase.entity;
			dao.insertAll(entity);
			GroupEntity[] groups = new GroupEntity[showcase.groups.size()];
			showcase.groups.toArray(groups);
			dao.insertAll(groups);
			});
		}
	
	public void update(GroupEntity group) {
		AppConfig.logInfo(LOG_TAG, "update: %s", group);
		rs.lib.util.Utils.assertNotWorkerThread();
		ShowcaseDao dao = OptionsDatabase.geti().showcaseDao();
		// Writes one group row directly on the calling thread, outside any transaction.
		dao.update(group);
		}
	
	public void update(ShowcaseEntity showcaseEntity) {
		AppConfig.logInfo(LOG_TAG, "update: %s", showcaseEntity);
		rs.lib.util.Utils.assertNotWorkerThread();
		ShowcaseDao dao = OptionsDatabase.geti().showcaseDao();
		// Writes the showcase row directly on the calling thread.
		dao.update(showcaseEntity);
		}
	
	private Task2.FinishCallback onUpdateTaskFinished = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			// Clearing the field lets the next requestUpdateTask create a fresh task.
			myUpdateTask = null;
			}
	};
}
