/*
 * Reads and writes UI visibility flags and the last geo location id inside the JSON tree held by
 * Options. Getters pass force false and fall back to defaults: visible and keyboardVisible default
 * to true, lastGeoLocationId to null. Setters pass force true so the nested objects are fetched
 * for writing, store the value, then invalidate the writable Options. The location-search and
 * landscape-organizer objects are nested under the "ui/hud" object.
 */
package yo.host.settings;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

public class UiSettings2 {

	/**
	 * Builds the same path string as getHudJson, so isVisible("hud") reads the same flag as
	 * isHudVisible(), but always through the read-only Options.
	 */
	public static boolean isVisible(String name) {
		JSONObject json = Options.getRead().getJson();
		json = JsonUtil.getObject(json, "ui/" + name, false);
		return JsonUtil.getBoolean(json, "visible", true);
	}
	
	public static boolean isHudVisible() {
		JSONObject json = getHudJson(false);
		return JsonUtil.getBoolean(json, "visible", true);
	}
	
	public static boolean isKeyboardVisible() {
		JSONObject json = getLocationSearchJson(false);
		return JsonUtil.getBoolean(json, "keyboardVisible", true);
	}
	
	public static void setHudVisible(boolean value) {
		JSONObject json = getHudJson(true);
		JsonUtil.putBoolean(json, "visible", value);
		Options.getWrite().invalidate();
	}
	
	public static void setKeyboardVisible(boolean value) {
		JSONObject json = getLocationSearchJson(true);
		JsonUtil.putBoolean(json, "keyboardVisible", value);
		Options.getWrite().invalidate();
	}
	
	public static String getLastGeoLocationId() {
		JSONObject json = getLandscapeOrganizerJson(false);
		return JsonUtil.getStringOr(json, "lastGeoLocationId", null);
	}
		
	public static void setLastGeoLocationId(String id) {
		JSONObject json = getLandscapeOrganizerJson(true);
		JsonUtil.putString(json, "lastGeoLocationId", id);
		Options.getWrite().invalidate();
	}

	private static JSONObject getLocationSearchJson(boolean force) {
		JSONObject json = getHudJson(force);
		return JsonUtil.getObject(json, "locationSearchController", force);
	}
	
	/**
	 * Shared parent of the two nested lookups below; force is passed through to both Options.geti
	 * and JsonUtil.getObject.
	 */
	private static JSONObject getHudJson(boolean force) {
		JSONObject json = Options.geti(force).getJson();
		return JsonUtil.getObject(json, "ui/hud", force);
	}
	
	private static JSONObject getLandscapeOrganizerJson(boolean force) {
		JSONObject json = getHudJson(force);
		return JsonUtil.getObject(json, "landscapeOrganizer", force);
	}


}
