/*
 * Holds a weather station's id, name and position, read from a JSON node and written back to one,
 * with synchronized access. setId derives the clean id and the personal-station flag, either from
 * a "pws:" prefix in the id or from a "pws" type. Instances come only from fromJson or copy,
 * because the constructor is private.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.util.Utils;

import app.signal.EventDispatcher;
import app.json.JsonUtil;
import app.astro.events.GeoPosition;

/**
 * Weather station info
 */
public class StationInfo extends EventDispatcher {
	private String myId;
	/**
	 * The id without the "pws:" prefix, or the id itself when it has no prefix.
	 */
	private String myCleanId = null;
	private boolean myIsPws = false;
	private GeoPosition myEarthPosition;
	private String myName;

	public static final String TYPE_PWS = "pws";
	public static final String PWS_PREFIX = TYPE_PWS + ":";

	private StationInfo() {
	}

	/**
	 * Returns a new instance with the same fields; the position is copied through its own copy
	 * method, not shared.
	 */
	public StationInfo copy() {
		StationInfo result = new StationInfo();
		result.myId = myId;
		result.myName = myName;
		result.myEarthPosition = myEarthPosition;
		result.myCleanId = myCleanId;
		result.myIsPws = myIsPws;
		result.myEarthPosition = (myEarthPosition != null) ? myEarthPosition.copy() : null;
		return result;
	}

	/**
	 * Parses json to create info for single station
	 *
	 * @param node - json to parse
	 */
	public static StationInfo fromJson(JSONObject node) {
		StationInfo result = new StationInfo();
		// readJson fails only on a null node, so null is returned only for a null node.
		if (!result.readJson(node)) {
			return null;
		}
		return result;
	}

	public synchronized String getCleanId() {
		return myCleanId;
	}

	public synchronized GeoPosition getEarthPosition() {
		return myEarthPosition;
	}

	public synchronized String getId() {
		return myId;
	}

	public synchronized boolean isPws() {
		return myIsPws;
	}

	public synchronized String getName() {
		return myName;
	}

	/**
	 * The name is overwritten even when the key is missing. The position is replaced only when
	 * both coordinates parse to non-NaN values; otherwise the earlier position is kept.
	 */
	public synchronized boolean readJson(JSONObject json) {
		if (json == null) {
			return false;
		}
		setId(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "type"));
		myName = JsonUtil.getString(json, "name");

		float lat = JsonUtil.getFloat(json, "latitude");
		float lon = JsonUtil.getFloat(json, "longitude");
		if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
			myEarthPosition = new GeoPosition(lat, lon);
		}
		return true;
	}

	/**
	 * An id equal to the current one returns early and leaves the flags as they are. For example,
	 * id "123" with type "pws" gives clean id "123" and id "pws:123", while id "pws:77" gives
	 * clean id "77" and sets the pws flag.
	 */
	private synchronized void setId(String id, String type) {
		if (Utils.equalsNullSafe(myId, id)) {
			return;
		}

		myId = id;
		// A missing id in the json clears the id and the clean id.
		if (myId == null) {
			myCleanId = null;
			return;
		}
		int pwsI = myId.indexOf(PWS_PREFIX);
		myCleanId = myId;
		if (pwsI != -1) {
			myCleanId = myId.substring(PWS_PREFIX.length());
			myIsPws = true;
		}

		if (Utils.equalsNullSafe(type, TYPE_PWS)) {
			myIsPws = true;
			myId = PWS_PREFIX + myId;
		}
	}

	public synchronized void setName(String value) {
		myName = value;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("id=");
		b.append(myId);
		b.append(", name=");
		b.append(myName);
		return b.toString();
	}

	/**
	 * The type is not written. A "pws" station's id already carries the prefix, so readJson
	 * restores the flag from the prefix. The coordinates are written as strings.
	 */
	public synchronized void writeJson(JSONObject json) {
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putString(json, "name", myName);
		if (myEarthPosition != null) {
			JsonUtil.putString(json, "latitude", Double.toString(myEarthPosition.getLatitude()));
			JsonUtil.putString(json, "longitude", Double.toString(myEarthPosition.getLongitude()));
		}
	}
}
