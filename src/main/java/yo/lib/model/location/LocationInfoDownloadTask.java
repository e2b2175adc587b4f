/*
 * Downloads a location's details from the server as a composite task and merges them into the
 * shared LocationInfoCollection. doInit builds a URL from the request and adds a primary JSON
 * download. Its finish callback checks the "l" node and keeps it in myPrimaryLocationNode. If that
 * node names a city that is not cached, or whose cached digest differs, a second download fetches
 * the city first; otherwise control goes straight to onDownloadFinish. onDownloadFinish merges the
 * primary node into a new or existing LocationInfo, may move the landscape id over to the city,
 * flags changed landscapes, applies the changes and adds a save task for the location and the
 * city.
 */
package yo.lib.model.location;

import support.core.CrashReporter;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;


import rs.lib.util.Utils;

import app.json.JsonDownloadTask;
import app.json.JsonUtil;
import task.CompositeTask;
import task.Task2;
import task.TaskEvent;
import app.event.Event;
import app.event.Listener;
import app.core.AppConfig;
import app.core.RsSystemContext;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

/**
 * Location info download from the server.
 */
public class LocationInfoDownloadTask extends CompositeTask {
	/**
	 * Copied onto each child download when that child is created, so it must be set before doInit
	 * or loadCityInfo runs.
	 */
	public boolean manual = false;
	private ServerLocationInfoRequest myRequest;
	private LocationInfo myInfo;
	private JsonDownloadTask myCityTask;
	private JsonDownloadTask myPrimaryTask;
	private final LocationManager myLocationManager;
	/**
	 * Set by onPrimaryTaskSuccess and read by onDownloadFinish, which throws if the city download
	 * finishes before this is set.
	 */
	private JSONObject myPrimaryLocationNode;
	/**
	 * Set as soon as the primary finish callback runs, even when the download failed; it is only
	 * read for the error message in onDownloadFinish.
	 */
	private boolean myOnPrimaryTaskFinishCalled;

	public LocationInfoDownloadTask (ServerLocationInfoRequest request, LocationManager locationManager) {
		// The task must be built on the thread the system dispatcher checks for.
		RsSystemContext.getInstance().dispatcher.checkThread();
		setName("LocationInfoDownloadTask");
		myRequest = request;
		myLocationManager = locationManager;
		setLabel("Loading location details...");
	}

	/**
	 * Compares the landscape items read from the new node with those the location held before the
	 * merge. Each new item gets a LandscapeInfo keyed by its photo URL, which is created if
	 * missing. An item that was present before is marked reload pending only if its version grew,
	 * for example old 3 and new 4. An item that was not present is marked new, and for the home
	 * location it is also marked not notified. Each info is applied, then the collection.
	 */
	private void checkLandscapeUpdates (LocationInfo info, ServerLocationInfo.LandscapeItem[] oldLandscapeItems) {
		ServerLocationInfo.LandscapeItem[] newItems = info.getServerInfo().getLandscapeItems();

		if (newItems == null) return; // From where we take landscapes
		if (oldLandscapeItems == null) return; // It is the first downloading, don't force download landscapes

		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		List oldItems = Arrays.asList(oldLandscapeItems);
		for (int i = 0; i < newItems.length; i++) {
			ServerLocationInfo.LandscapeItem item = newItems[i];

			String url = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
			LandscapeInfo landscapeInfo = collection.get(url);
			if (landscapeInfo == null) {
				landscapeInfo = new LandscapeInfo(url);
				collection.put(landscapeInfo);
			}
			// indexOf relies on LandscapeItem.equals, and asList keeps the array order, so j also
			// indexes oldLandscapeItems.
			int j = oldItems.indexOf(item);
			boolean updatePending = false;
			if (j != -1) {
				ServerLocationInfo.LandscapeItem oldItem = oldLandscapeItems[j];
				updatePending = oldItem.version < item.version;
			}
			else {
				landscapeInfo.setNew(true);
				if (myLocationManager.resolveHomeId().equals(info.getId())) {
					landscapeInfo.setNotified(false);
				}
			}
			if (updatePending) {
				landscapeInfo.setReloadPending(true);
			}
			landscapeInfo.apply();
		}
		LandscapeInfoCollection.geti().apply();
	}

	/**
	 * The id takes precedence over coordinates and is URI-encoded. For example, "gn:12" is
	 * appended as "&id=gn%3A12". With neither an id nor coordinates, a severe message is logged
	 * and the URL carries no location parameter. The output and format parameters are always
	 * appended last.
	 */
	private static String createUrlRequest (ServerLocationInfoRequest request) {
		StringBuilder urlb = YoServer.geti().formatBaseUrlForWorldRequest();

		if (YoServer.geti().version < 2) {
			urlb.append("&detail=full");
		}

		if (request.getId() != null) {
			String id = Uri.encode(request.getId());
			urlb.append("&id=");
			urlb.append(id);

		} else if (request.haveCoordinates()) {
			urlb.append("&lat=");
			urlb.append(LocationManager.formatEarthCoordinate(request.getLatitude()));
			urlb.append("&lon=");
			urlb.append(LocationManager.formatEarthCoordinate(request.getLongitude()));
		} else {
			AppConfig.severe("poor ServerLocationInfoRequest");
		}

		if (request.isBackground()) {
			urlb.append("&background");
		}

		if (request.isForceUpdate()) {
			// A fresh hex timestamp makes this URL differ from earlier ones, so a cached response
			// is not reused.
			String nocache = Utils.timestampHex();
			urlb.append("&no_cache=");
			urlb.append(nocache);
		}

		if (request.background) {
			urlb.append("&background");
		}

		if (request.clientItem != null) {
			urlb.append("&citem=" + request.clientItem);
		}

		urlb.append("&output=json&format=2");

		return urlb.toString();
	}

	/**
	 * The city request copies the background, force-update and client-item settings from the main
	 * request, so both URLs carry the same flags. The child is added to this composite and then
	 * started directly, and its result goes to onCityTaskFinish.
	 */
	private void loadCityInfo (String cityId) {
		ServerLocationInfoRequest cityRequest = new ServerLocationInfoRequest(cityId);
		cityRequest.setBackground(myRequest.isBackground());
		cityRequest.setForceUpdate(myRequest.isForceUpdate());
		if (myRequest.clientItem == null) {
			CrashReporter.report(new IllegalStateException("myRequest.clientItem missing"));
		}
		cityRequest.clientItem = myRequest.clientItem;
		cityRequest.background = myRequest.background;

		String url = createUrlRequest(cityRequest);
		myCityTask = new JsonDownloadTask(url);
		myCityTask.manual = manual;
		myCityTask.setUserCanRetryAfterError(this.getUserCanRetryAfterError());
		myCityTask.onFinishSignal.add(this.onCityTaskFinish);
		add(myCityTask);
		myCityTask.start();
	}

	/**
	 * A cancelled city download cancels this whole task. A failed one returns without calling
	 * onDownloadFinish, so nothing is merged or saved.
	 */
	private Listener onCityTaskFinish = (Listener<Event>) (Event e) -> {
		JsonDownloadTask task = (JsonDownloadTask)((TaskEvent)e).getTask();
		if (task.isCancelled()) {
			if (!isCancelled()) cancel();
			return;
		}
		if (!task.isSuccess()) return;
		onCityTaskSuccess(task.getJson());
	};

	/**
	 * The city's "l" node either refreshes the cached LocationInfo or creates and registers a new
	 * one. The result is then passed on, so the city is saved together with the primary location.
	 */
	private void onCityTaskSuccess (JSONObject json) {
		// location info
		JSONObject node = JsonUtil.getObject(json, "l", false);
		if (node == null) {
			throw new IllegalStateException("locationNode is null, myCityTask.url=" + myCityTask.getUrl() + ", json...\n" + json);
		}
		String id = LocationUtil.normalizeId(JsonUtil.getString(node, "id"));
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info != null) {
			info.getServerInfo().readServerNode(node);
			info.requestDelta().all = true;
		}
		else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(node);
			info = new LocationInfo(serverInfo);
			LocationInfoCollection.geti().put(info);
		}

		onDownloadFinish(info);
	}

	/**
	 * cityInfo is null when the location has no city, or when the cached city was current and no
	 * download was needed.
	 */
	private void onDownloadFinish (LocationInfo cityInfo) {
		if (myPrimaryLocationNode == null) {
			throw new IllegalStateException("myPrimaryLocationNode is null, request=" + myRequest + ", myOnPrimaryTaskFinishCalled=" + myOnPrimaryTaskFinishCalled + ", myPrimaryTask.isSuccess()=" + (myPrimaryTask != null ? myPrimaryTask.isSuccess() : "null"));
		}
		// location info
		String id = LocationUtil.normalizeId(JsonUtil.getString(myPrimaryLocationNode, "id"));
		// A null id is reported and the method returns before anything is merged or saved.
		if (id == null) {
			AppConfig.report("LocationInfoDownloadTask.doFinish(), node.id is null", "request=" + myRequest + ", node...\n" + JsonUtil.toStr(myPrimaryLocationNode));
			return;
		}

		myInfo = LocationInfoCollection.geti().get(id);

		// We need old landscapes to compare them with new one to check if they are deprecated
		// if myInfo is not null, then it already has some landscape items
		ServerLocationInfo.LandscapeItem[] oldLandscapeItems = null;
		if (myInfo != null) {
			ServerLocationInfo serverInfo = myInfo.getServerInfo();
			oldLandscapeItems = serverInfo.getLandscapeItems();
			serverInfo.readServerNode(myPrimaryLocationNode);
			myInfo.requestDelta().all = true;
		}
		else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(myPrimaryLocationNode);
			myInfo = new LocationInfo(serverInfo);
			LocationInfoCollection.geti().put(myInfo);
		}

		// move landscape id from the location to its city if the location has it and the city does not
		if (cityInfo != null) {
			String landscapeId = myInfo.getLandscapeId();
			if (landscapeId != null && cityInfo.getLandscapeId() == null) {
				cityInfo.setLandscapeId(landscapeId);
				myInfo.setLandscapeId(null);
			}
		}

		// This must run after the merge, because it reads the new items from myInfo.
		checkLandscapeUpdates(myInfo, oldLandscapeItems);

		myInfo.apply();
		LocationInfoCollection.geti().apply();

		List<LocationInfo> infos = new ArrayList<>();
		infos.add(myInfo);
		if (cityInfo != null) {
			infos.add(cityInfo);
		}
		// Saves the primary location and, when present, its city in one background write.
		add(new LocationInfoSaveTask(infos));
	}

	/**
	 * A failed download is ignored here. A successful one with null JSON is reported first, and
	 * onPrimaryTaskSuccess then throws on it.
	 */
	private Task2.FinishCallback onPrimaryTaskFinish = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			JsonDownloadTask task = (JsonDownloadTask)event.getTask();
			myOnPrimaryTaskFinishCalled = true;
			if (!task.isSuccess()) return;
			if (task.getJson() == null) {
				CrashReporter.report("task.isCancelled()", task.isCancelled());
				CrashReporter.report("task.getUri()", task.getUrl());
				CrashReporter.report(new IllegalStateException("task.getJson() is null, though task is success"));
			}
			String url = task.getUrl();
			onPrimaryTaskSuccess(task.getJson(), url);
		}
	};

	/**
	 * The response must contain an "l" node with an id, or this throws. For example, if the city
	 * "gn:5" is cached with digest "a" and the node gives e_city_digest "b", the city is
	 * downloaded again. If the digests match, onDownloadFinish(null) runs at once. If the digest
	 * is absent, a warning is logged and the cached city is neither reloaded nor passed on.
	 */
	private void onPrimaryTaskSuccess (JSONObject json, String url) {
		if (json == null) throw new IllegalStateException("json is null");
		// location info
		JSONObject locationNode = JsonUtil.getObject(json, "l", false);
		if (locationNode == null) {
			CrashReporter.report("request", "" + myRequest);
			CrashReporter.report("url", url);
			throw new IllegalStateException("locationNode is null, json...\n" + json);
		}
		String locationId = LocationUtil.normalizeId(JsonUtil.getString(locationNode, "id"));
		if (locationId == null) {
			throw new IllegalStateException("id is null\nlocationNode...\n" + JsonUtil.toStr(locationNode) + ", json...\n" + json);
		}
		myPrimaryLocationNode = locationNode;

		String cityId = JsonUtil.getString(locationNode, "city");
		String cityDigest = JsonUtil.getString(locationNode, "e_city_digest");
		if (cityId != null) {
			LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
			if (cityInfo == null) {
				// have to load city info from the server first
				loadCityInfo(cityId);
				return;
			}
			if (cityDigest != null) {
				if (!Utils.equalsNullSafe(cityInfo.getServerInfo().getDigest(), cityDigest)) {
					// have to reload city info from the server
					loadCityInfo(cityId);
					return;
				}
			} else {
				AppConfig.logWarning("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing", "myRequest=" + myRequest);
			}
		}

		onDownloadFinish(null);
	}

	@Override
	protected void doInit() {
		// Only the primary download is created here; the city download is added later, and only
		// when onPrimaryTaskSuccess asks for it.
		String url = createUrlRequest(myRequest);
		myPrimaryTask = new JsonDownloadTask(url);
		myPrimaryTask.manual = manual;
		myPrimaryTask.setUserCanRetryAfterError(this.getUserCanRetryAfterError());
		myPrimaryTask.onFinishCallback = onPrimaryTaskFinish;
		add(myPrimaryTask);
	}

	/**
	 * Stays null until onDownloadFinish has merged the primary node.
	 */
	public LocationInfo getInfo () {
		return myInfo;
	}

	public ServerLocationInfoRequest getRequest () {
		return myRequest;
	}
}
