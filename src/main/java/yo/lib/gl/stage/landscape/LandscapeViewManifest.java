/*
 * Holds one view's manifest fields, the photo author and the HUD conflict level, and reads and
 * writes them as JSON, with an empty author and -1 as the defaults.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import app.json.JsonUtil;

/**
 * One view of a LandscapeManifest. View 0 reads and writes the manifest's top-level object; the
 * other views read an entry of its "views" array, and their id is set by the manifest.
 */
public class LandscapeViewManifest {
	/**
	 * The manifest this view belongs to, set once.
	 */
	private final LandscapeManifest myManifest;
	private String myId;
	private String myPhotoAuthor = "";
	private int myHudConflictLevel = -1;

	public LandscapeViewManifest(LandscapeManifest manifest) {
		myManifest = manifest;
	}

	public String getId() {
		return myId;
	}

	public void setId(String value) {
		myId = value;
	}

	/**
	 * Empty, never null, when the photo has no author.
	 */
	public String getPhotoAuthor() {
		return myPhotoAuthor;
	}

	/**
	 * The level of the landscape (in its vector units, from the land's top) that the HUD should
	 * not cover; -1 when there is none.
	 */
	public int getHudConflictLevel() {
		return myHudConflictLevel;
	}

	public void readJson(JSONObject jo) {
		myPhotoAuthor = JsonUtil.getStringOr(jo, "photoAuthor", "");
		// Missing keys fall back to the defaults, so reading an object without them resets any
		// earlier values.
		myHudConflictLevel = jo.optInt("hudConflictLevel", -1);
	}

	public void writeJson(JSONObject jo) {
		JsonUtil.putString(jo, "photoAuthor", myPhotoAuthor);
		// -1 is never written, so an unset level leaves the key out and reads back as -1; the
		// author is passed to putString even when it is empty.
		if (myHudConflictLevel != -1) JsonUtil.putInt(jo, "hudConflictLevel", myHudConflictLevel);
	}
}
