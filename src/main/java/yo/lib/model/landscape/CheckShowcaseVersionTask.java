/*
 * Downloads the landscape showcase from the server when the cache is missing or out of date, and
 * merges it with local state. doRun loads the cached showcase. At most once a day (once an hour
 * when logging is enabled) it compares the server's version timestamp with the cached one, and it
 * downloads the full showcase when the check fails, the timestamps differ or there is no cache.
 * update rebuilds the group list from the server data and keeps local state for groups already
 * known. It also gathers landscapes missing from LandscapeInfoCollection into myNewItemMap.
 * doFinish then saves any downloaded showcase and adds the gathered landscapes to the collection.
 * doStart must run first: it refuses a second concurrent task through a static flag.
 */
package yo.lib.model.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import support.core.DebugFlags;
import app.task.ResultTask;
import task.TaskEvent;
import app.core.util.ListUtil;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.api.ShowcaseResponseWrapper;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.server.LandscapeServer;

/**
 * This task is responsible for downloading showcase from the server.
 */
public class CheckShowcaseVersionTask extends ResultTask<Showcase> {
	public static final String LOG_TAG = "CheckShowcaseVersionTask";
	
	/**
	 * Read only when no showcase is cached: a download then counts as the first load, which marks
	 * no groups or landscapes as new, when ourInstallVersionCode is at least
	 * ourShowcaseIntroductionVersionCode.
	 */
	public static int ourInstallVersionCode;
	public static int ourShowcaseIntroductionVersionCode;
	/**
	 * Guard against several tasks running at the same time. Reset in doFinish.
	 */
	private static boolean ourIsRunning;
	/**
	 * While false, delayTest does nothing; when true, doRun sleeps ten seconds before loading the
	 * cache.
	 */
	private boolean myIsTestingDelay = false;
	private Showcase myShowcase;
	private final ShowcaseWebClient myShowcaseWebClient = new ShowcaseWebClient();
	private final LandscapeShowcaseRepository myRepository;
	/**
	 * Keyed by the resolved landscape id, filled by update on the run thread and drained by
	 * doFinish, so each landscape is gathered once per run.
	 */
	public Map<String, NewItem> myNewItemMap = new HashMap<>();
	
	
	public CheckShowcaseVersionTask(LandscapeShowcaseRepository repository) {
		this.myRepository = repository;
		}
	
	/**
	 * Returns false only when a check was due and either the request failed or the timestamps
	 * differ. Without a loaded cache no check is due and the result is true; doRun still downloads
	 * because isCacheLoaded is false.
	 */
	private boolean checkShowcaseVersion(boolean isCacheLoaded) {
		boolean isOk = true;
		ServerShowcaseInfo serverVersion = null;
		boolean timeForVersionCheck = isTimeForVersionCheck() && isCacheLoaded;
		if (timeForVersionCheck) {
			serverVersion = requestVersion();
			}
		if (serverVersion != null) {
			long serverVersionTime = Showcase.getTimeFromString(serverVersion.versionTimestamp);
			long localVersionTime = myShowcase.getVersionUpdateTime();
			// Exact millisecond equality: any difference, older or newer, forces a full download.
			isOk = serverVersionTime == localVersionTime;
			AppConfig.logInfo(LOG_TAG, "run: versionOk=%b", isOk);
			} else if (timeForVersionCheck) {
			// There was problem getting server version
			isOk = false;
			}
		return isOk;
		}
	
	// Test code
	private void delayTest() {
		if (myIsTestingDelay) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				}
			}
		}
	
	private void finishWithError(AppException exception) {
		getThreadController().postTask(() -> {
			errorFinish(exception);
			});
		}
	
	private final boolean isTimeForVersionCheck() {
		// With a last check 25 hours ago and logging off, the gap is 90,000,000 ms, which exceeds
		// 86,400,000 ms, so a check is due.
		long expireDelta = DebugFlags.logEnabled ? TimeUnit.MINUTES.toMillis(60) : TimeUnit.DAYS.toMillis(1);
		if (myShowcase == null) {
			return false;
			}
		return System.currentTimeMillis() - myShowcase.entity.versionCheckTimestamp > expireDelta;
		}
	
	/**
	 * Loads showcase from cache into myShowcase, returns true on successful load.
	 */
	private boolean loadShowcaseFromCache() {
		myShowcase = myRepository.loadShowcase();
		boolean cacheFound = myShowcase != null;
		if (cacheFound) {
			AppConfig.logInfo(LOG_TAG, "run: cache records %d, total=%d", myShowcase.groups.size(), myShowcase.entity.groupCount);
			}
		return cacheFound;
		}
	
	private ServerShowcaseInfo requestVersion() {
		AppConfig.logTrace(LOG_TAG, "getting version from server");
		// A null response is passed on, and checkShowcaseVersion treats it as a failed check when
		// one was due.
		ServerShowcaseInfo response = myShowcaseWebClient.requestShowcaseVersion();
		if (response == null) {
			AppConfig.log(LOG_TAG, "run: ERROR getting version");
			}
		return response;
		}
	
	/**
	 * Merges the server showcase info into the given showcase.
	 */
	private void update(Showcase showcase, ServerShowcaseInfo serverShowcase) {
		long time = System.currentTimeMillis();
		
		showcase.entity.versionTimestamp = serverShowcase.versionTimestamp;
		showcase.entity.groupCount = serverShowcase.totalGroupCount;
		
		// The old list is kept only so that server groups can be matched by id. Cached groups the
		// server no longer lists do not reach the new list.
		List<GroupEntity> cacheGroups = showcase.groups;
		// collecting new showcase groups
		showcase.groups = new ArrayList<>();
		
		// One shared timestamp, so every group marked new in this merge gets the same value.
		long timestamp = System.currentTimeMillis();
		
		List<ServerGroupInfo> serverGroups = serverShowcase.groups;
		int count = serverGroups.size();
		for (int i = 0; i < count; i++) {
			ServerGroupInfo serverGroup = serverGroups.get(i);
			// Linear search for each server group, giving the cached group's index or -1.
			int k = ListUtil.findIndex(cacheGroups, new ListUtil.Condition<GroupEntity>() {
				@Override
				protected boolean condition() {
					return item.groupId == serverGroup.id;
					}
				});
			boolean isNew = k == -1;
			GroupEntity entity = Showcase.convertToGroupEntity(serverGroup, showcase.entity.id);
			// On the first load nothing is flagged new, so existing content does not appear as
			// fresh.
			if (isNew && !showcase.entity.isFirstLoad) {
				LocalGroupInfo localGroupInfo = entity.localInfo;
				localGroupInfo.timestamp = timestamp;
				localGroupInfo.isNew = true;
				localGroupInfo.isNotified = false;
				AppConfig.logInfo(LOG_TAG,  "update: new group %s", serverGroup.id);
				}
			if (!isNew) {
				// A known group keeps its local flags, and its server JSON is cleared because the
				// whole response JSON is stored on the showcase entity.
				entity.localInfo = cacheGroups.get(k).localInfo;
				// we do save server model only for new groups
				entity.serverJson = "";
				}
			
			LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
			List<ServerLandscapeInfo> landscapes = entity.serverInfo.landscapes;
			// The exception escapes doRun, so a group without a landscape list stops the whole
			// run.
			if (landscapes == null) {
				throw new IllegalStateException("landscapes are null");
				}
			
			for (int j = 0; j < landscapes.size(); j++) {
				ServerLandscapeInfo serverInfo = landscapes.get(j);
				String id = Long.toString(serverInfo.id);

				String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(id);
				LandscapeInfo landscapeInfo = collection.get(landscapeId);
				// Landscapes already in the collection, or already gathered from an earlier group,
				// are skipped, so each id gets only one NewItem.
				if (landscapeInfo != null) {
					continue;
					}
				if (myNewItemMap.containsKey(landscapeId)) {
					continue;
					}
				
				NewItem newItem = new NewItem();
				newItem.info = new LandscapeInfo(landscapeId, RsSystemContext.getInstance().dispatcher);
				// Only a landscape added to a known group, and absent from the repository's
				// landscape map, is flagged new. Landscapes in a brand-new group are not flagged
				// one by one, because the group itself is.
				if (!isNew && !showcase.entity.isFirstLoad) {
					ServerLandscapeInfo cachedInfo = myRepository.getLandscapeInfo(id);
					if (cachedInfo == null) {
						AppConfig.logInfo(LOG_TAG, "update: new landscape %s", id);
						newItem.isNew = true;
						}
					}
				// Items are added to LandscapeInfoCollection later, in doFinish.
				myNewItemMap.put(landscapeId, newItem);
				}
			
			showcase.groups.add(entity);
			}
		
		AppConfig.logInfo(LOG_TAG, "upadate: finished in %d ms", System.currentTimeMillis() - time);
		}
	
	private void updateShowcaseWithDownloaded(ShowcaseResponseWrapper response) {
		// The whole response JSON is stored after the merge; LandscapeShowcaseRepository later
		// parses it to restore each group's server info.
		ServerShowcaseInfo serverShowcase = response.getShowcase();
		if (myShowcase == null) {
			AppConfig.logTrace(LOG_TAG, "updateShowcaseWithDownloaded: creating cache ...");
			myShowcase = new Showcase();
			myShowcase.entity = new ShowcaseEntity();
			myShowcase.groups = new ArrayList<>();
			myShowcase.entity.isFirstLoad = ourInstallVersionCode >= ourShowcaseIntroductionVersionCode;
			} else {
			myShowcase.entity.isFirstLoad = false;
			}
		update(myShowcase, serverShowcase);
		myShowcase.entity.serverJson = response.getJson();
		}
	
	@Override
	protected void doFinish(TaskEvent event) {
		// Cleared before the cancel check, so a cancelled task still lets the next one start.
		ourIsRunning = false;
		boolean isCancelled = isCancelled();
		AppConfig.logTrace(LOG_TAG, "doFinish: isCancelled=%b", isCancelled);
		if (isCancelled) {
			return;
			}
		
		// A result is set only after a download, so only downloaded showcases are saved.
		boolean hasResult = getResult() != null;
		if (hasResult) {
			myRepository.saveAsync(myShowcase);
			}
		
		if (myNewItemMap.isEmpty()) return;
		
		long now = System.currentTimeMillis();
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		Iterator<NewItem> it = myNewItemMap.values().iterator();
		while (it.hasNext()) {
			NewItem newItem = it.next();
			LandscapeInfo landscapeInfo = newItem.info;
			// Items that came into the collection after update ran are removed, so the logged
			// count covers only the items added here.
			if (collection.contains(landscapeInfo)) {
				it.remove();
				continue;
				}
			collection.put(landscapeInfo);
			// The flags are set after put, so the info already sits in the collection when its new
			// state changes.
			if (newItem.isNew) {
				newItem.info.setNew(true);
				newItem.info.setNotified(false);
				newItem.info.setTimestamp(now);
				}
			}
		
		AppConfig.logInfo(LOG_TAG, "doFinish: %d LandscapeInfo added", myNewItemMap.size());
		myNewItemMap.clear();
		
		}
	
	@Override
	protected void doRun() {
		/**
		 * 1) try to load showcase from cache
		 * 2) check if time for versions check or no showcase
		 * 3) check server version if necessary
		 * 5) if version checked and showcase is in cache then done
		 * 6) download show case from server
		 * 7) parse showcase from downloaded service response
		 * 8) clear showcase cache and save downloaded
		 * 9) done.
		 */
		
		AppConfig.log(LOG_TAG, "run");
		
		delayTest();
		
		boolean isCacheLoaded = loadShowcaseFromCache();
		// Runs before the first cancel check, because the version request can take a network round
		// trip.
		boolean isVersionOk = checkShowcaseVersion(isCacheLoaded);
		
		if(isCancelled()) {
			return;
			}
		
		boolean isDownloaded = false;
		ShowcaseResponseWrapper response = null;
		// Either no cache, or a due check that failed or found a different timestamp.
		if (!isVersionOk || !isCacheLoaded) {
			// either version does not match or there is no showcase in cache
			AppConfig.logTrace(LOG_TAG, "run: getting from server ...");
			response = myShowcaseWebClient.requestShowcase();
			isDownloaded = response != null;
			if (isDownloaded ) {
				// A response without a parsed showcase counts as a failed download.
				isDownloaded = response.getShowcase() != null;
				if (isDownloaded) {
					AppConfig.logTrace(LOG_TAG, "run: arrived %d groups", response.getShowcase().groups.size());
					}
				} else {
				AppConfig.log(LOG_TAG, "run: ERROR getting showcase");
				}
			}
		
		if(isCancelled()) {
			return;
			}
		
		if (isDownloaded) {
			updateShowcaseWithDownloaded(response);
			}
		
		// isVersionOk is also true when no check was due, so the check timestamp is set whenever a
		// cache was loaded or a download succeeded.
		boolean serverRequestInvolved = isDownloaded || (isVersionOk && isCacheLoaded);
		if (serverRequestInvolved) {
			myShowcase.entity.versionCheckTimestamp = System.currentTimeMillis();
			}
		
		// An error only when there is neither cache nor download; a failed download with a cache
		// finishes without a result.
		boolean isError = !isDownloaded && !isCacheLoaded;
		if (isError) {
			AppException e = new AppException("error", "Problem getting showcase");
			// errorFinish is posted to the thread controller rather than called from the run
			// thread.
			finishWithError(e);
			return;
			}
		
		if (isDownloaded) {
			setResult(myShowcase);
			}
		}
	
	@Override
	protected void doStart() {
		// The flag is static, so this rejects a start while any instance is running, not just this
		// one.
		if (ourIsRunning) throw new IllegalStateException("Already running");
		myShowcase = myRepository.getShowcase();
		ourIsRunning = true;
		super.doStart();
		}
	
	/**
	 * Pairs a gathered LandscapeInfo with whether doFinish must flag it new, unnotified and
	 * timestamped.
	 */
	private static class NewItem {
		public LandscapeInfo info;
		public boolean isNew;
		}
	}
