/*
 * Keeps one shared map from location id to LocationInfo, reached through geti and seeded with an
 * Oxford record parsed from inline JSON. Keys carry no leading gn: prefix: put strips it, and get
 * and both removes use LocationUtil.stripGn. put validates, stores, then dispatches onInfoAdded
 * and a change Event; remove(LocationInfo) fires onInfoRemoved, remove(String) fires nothing, and
 * apply only fires onChange. Every instance method except setMainThreadProtectionEnabled runs
 * assertThread, which checks the thread only once protection is enabled.
 */
package yo.lib.model.location;

import support.core.CrashReporter;


import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.json.JsonUtil;
import app.signal.EventDispatcher;
import app.signal.Signal;
import app.event.Event;
import s.a.i0.text.TextIndenter;

public class LocationInfoCollection extends EventDispatcher {
	static private LocationInfoCollection ourInstance;
	public Signal onChange = new Signal();
	public Signal<LocationInfo> onInfoAdded = new Signal();
	public Signal<LocationInfo> onInfoRemoved = new Signal();
	private Map<String, LocationInfo> myMap;
	private boolean myIsMainThreadProtectionEnabled;

	/**
	 * The seeding runs before any call can enable thread protection, so its assertThread calls
	 * never check; a failed readJson aborts construction with a RuntimeException.
	 */
	public LocationInfoCollection() {
		assertThread();
		if (ourInstance != null) {
			AppConfig.warn("LocationInfoCollection() called for the second time");
		}
		myMap = new HashMap();
		JSONObject json = JsonUtil.parseObject(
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
			"    }"
		);
		LocationInfo info = new LocationInfo(null);
		if (!info.readJson(json)) {
			throw new RuntimeException("oxford data are broken");
		}
		this.put(info);
	}

	private void assertThread(){
		if(!myIsMainThreadProtectionEnabled){
			return;
		}
		RsSystemContext.getInstance().dispatcher.assertThread();
	}

	/**
	 * Creates the instance on first call; synchronized on the class so concurrent first calls
	 * build only one.
	 */
	public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) {
			ourInstance = new LocationInfoCollection();
		}
		return ourInstance;
	}

	public void apply()	{
		assertThread();
		onChange.dispatch(null);
	}

	/**
	 * Returns a new set, so callers may change it without touching the map.
	 */
	public synchronized Set<String> cloneCollectedIds(){
		assertThread();
		HashSet<String> result = new HashSet<String>();
		for (String id : myMap.keySet()) {
			result.add(LocationUtil.normalizeId(id));
		}
		return result;
	}

	public synchronized LocationInfo get(String id) {
		assertThread();
		if (id == null) {
			return null;
		} else {
			id = LocationUtil.stripGn(id);
			return (LocationInfo)myMap.get(id);
		}
	}

	public Map<String, LocationInfo> getMap() {
		assertThread();
		return myMap;
	}


    /**
     * All checks run before the map changes, so a rejected info leaves the collection as it was. A
     * district is accepted only if its city is already in the instance from geti, so a city must
     * be put before its districts. An existing id is replaced and the add signal still fires.
     */
    public synchronized void put (LocationInfo info) {
		assertThread();
		if (info == null) {
            throw new IllegalStateException("info is null");
        }
		ServerLocationInfo serverInfo = info.getServerInfo();
        if (serverInfo == null) {
            throw new IllegalStateException("ServerInfo is null");
        }
		String id = info.getId();
		if (id == null) {
			throw new IllegalStateException("id is null, info...\n" + info);
		}
		if (id.indexOf("gn:") == 0) {
			id = id.substring(3);
		}
        if (serverInfo.isDistrict()) {
            String cityId = LocationUtil.normalizeId(serverInfo.getCityId());
			if (LocationInfoCollection.geti().get(cityId) == null) {
				CrashReporter.report("locationId", info.getId());
				CrashReporter.report("cityId", cityId);
				throw new IllegalStateException("cityInfo missing");
			}
		}
		myMap.put(id, info);
		this.onInfoAdded.dispatch(info);
		this.dispatchEvent(new Event(Event.Companion.getChange()));
	}

	/**
	 * Unlike put, this fires no change Event; when the id had no mapping, no onInfoRemoved signal
	 * is sent either.
	 */
	public void remove(LocationInfo info) {
		assertThread();
		String locationId = LocationUtil.stripGn(info.getId());
		boolean success = myMap.remove(locationId) != null;
		AppConfig.logInfo("LocationInfoCollection", "remove %s success %b", info.getId(), success);
		Utils.assertTrue(success, "No mapping found for " + info.getId());
		if (!success) {
			return;
		}
		this.onInfoRemoved.dispatch(info);
	}

	/**
	 * Drops the entry silently: no signal and no event.
	 */
	public synchronized void remove(String id) {
		assertThread();
		id = LocationUtil.stripGn(id);
		this.myMap.remove(id);
	}

	public void setMainThreadProtectionEnabled(boolean isEnabled) {
		myIsMainThreadProtectionEnabled = isEnabled;
	}

	@Override
	public String toString() {
		assertThread();
		StringBuffer build = new StringBuffer();
		// Reads the map of the geti instance rather than this one.
		Iterator entries = LocationInfoCollection.geti().getMap().entrySet().iterator();

		while(entries.hasNext()) {
			Entry entry = (Entry)entries.next();
			String key = LocationUtil.normalizeId((String)entry.getKey());
			LocationInfo info = (LocationInfo)entry.getValue();
			String text = key + ", " + info.getName() + "\n" + TextIndenter.INSTANCE.indent(info.toString()) + "\n\n";
			build.append(text);
		}

		return build.toString();
	}
}
