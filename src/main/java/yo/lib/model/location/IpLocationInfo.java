/*
 * Holds one location id that round-trips through JSON under the key "locationId"; every accessor
 * is synchronized on the instance.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.util.Utils;

import app.json.JsonUtil;

public class IpLocationInfo {
	private String myLocationId = null;

	public synchronized String getLocationId() {
		return myLocationId;
	}

	/**
	 * Returns false and leaves the stored id unchanged when json is null.
	 */
	public synchronized boolean readJson(JSONObject json) {
		if (json == null) {
			return false;
		}
		myLocationId = JsonUtil.getString(json, "locationId");
		return true;
	}

	public synchronized void setLocationId(String id) {
		if (Utils.equalsNullSafe(myLocationId, id)) {
			return;
		}
		myLocationId = id;
	}


	public synchronized void writeJson(JSONObject stream) {
		JsonUtil.putString(stream, "locationId", myLocationId);
	}
}
