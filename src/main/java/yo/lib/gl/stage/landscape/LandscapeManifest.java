/*
 * Reads and writes a landscape's JSON manifest: type, name, version numbers, publish flag,
 * per-orientation pivot and undisclosed size, and a list of view manifests. readJson does the
 * parsing for both deserialize and loadJson and replaces every field, including the view list;
 * writeJson is shared by saveJson and serializeToString. Index 0 of the view list is the default
 * view, read from the top-level object, followed by one entry per element of the views array.
 * Orientation codes are 1 for portrait and 2 for landscape.
 */
package yo.lib.gl.stage.landscape;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.json.JsonUtil;
import app.core.math.Vector2;
import engine.display.Point2;

public class LandscapeManifest {
	public static final int DEFAULT_VERSION = 1;
	/**
	 * Format version held by a freshly built manifest; a manifest read without the key gets 1
	 * instead.
	 */
	public static final int CURRENT_FORMAT_VERSION = 2;

	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";

	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;
	private String myType = null;
	private int myVersion = DEFAULT_VERSION;
	private String myName = null;
	private int myFormatVersion = CURRENT_FORMAT_VERSION;
	private boolean myAllowPublish;
	private ArrayList<LandscapeViewManifest> myViews = new ArrayList<>();

	public LandscapeManifest() {
		// Lets getDefaultView work before any JSON is read.
		myViews.add(new LandscapeViewManifest(this));
	}

	/**
	 * Pivot point and undisclosed size for one screen orientation; equality ignores fractional
	 * parts.
	 */
	public static class OrientationInfo implements Cloneable {
		private Point2 myPivot;
		private Vector2 myUndisclosedSize;

		@Override
		protected Object clone () throws CloneNotSupportedException {
			return super.clone();
		}

		public OrientationInfo copy () {
			try {
				// Object.clone is shallow, so the copy shares the same Point2 and Vector2 objects
				// with the original.
				return (OrientationInfo)clone();
			} catch (CloneNotSupportedException e) {
				// Reached only if cloning is refused, which Object.clone does not do for a class
				// that implements Cloneable.
				return null;
			}
		}

		public boolean equals (Object o) {
			if (o instanceof OrientationInfo == false) return false;
			OrientationInfo that = (OrientationInfo)o;
			if (this == o) return true;
			// Compares rounded values, so pivot x 10.2 and 9.8 are equal (both 10) while 10.4 and
			// 10.6 are not (10 vs 11). Both pivot and size must be set on both objects, or this
			// throws.
			if (Math.round(myPivot.getX()) != Math.round(that.myPivot.getX())) return false;
			if (Math.round(myPivot.getY()) != Math.round(that.myPivot.getY())) return false;
			if (Math.round(myUndisclosedSize.y) != Math.round(that.myUndisclosedSize.y)) return false;
			if (Math.round(myUndisclosedSize.x) != Math.round(that.myUndisclosedSize.x)) return false;
			return true;
		}

		public Point2 getPivot () {
			return myPivot;
		}

		public Vector2 getUndisclosedSize () {
			return myUndisclosedSize;
		}

		public void setPivot (Point2 value) {
			myPivot = value;
		}

		public void setUndisclosedSize (Vector2 value) {
			myUndisclosedSize = value;
		}

        @Override
        public String toString() {
            // Prints only the pivot; the undisclosed size is left out.
            return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.getX(), myPivot.getY());
        }
	}


	private OrientationInfo readOrientationJson (JSONObject landscapeJo, String key) {
		OrientationInfo info = null;
		// A missing orientation key returns null, meaning the manifest has no settings for that
		// orientation.
		JSONObject o = JsonUtil.getObjectOrNull(landscapeJo, key);
		if (o != null) {
			JSONObject pivotJo = JsonUtil.getObjectOrNull(o, "pivot");
			info = new OrientationInfo();
			info.setPivot(new Point2(JsonUtil.getInt(pivotJo, "x"), JsonUtil.getInt(pivotJo, "y")));

			JSONObject sizeJo = JsonUtil.getObjectOrNull(o, "undisclosedSize");
			Vector2 size = new Vector2();
			// An undisclosedSize without width drops the whole orientation entry, pivot included,
			// after reporting the pivot x.
			if (sizeJo == null || !sizeJo.has("width")) {
				String message = "width missing";
				AppConfig.error(message);

				AppConfig.report("LandscapeInfo, read undisclosed-width", "pivot." + "x=" + info.myPivot.getX());

				return null;
			}
			// Rounded on read, so 12.6 is stored as 13, matching the integer values
			// writeOrientationJson emits.
			size.x = Math.round(JsonUtil.getFloat(sizeJo, "width"));
			size.y = Math.round(JsonUtil.getFloat(sizeJo, "height"));
			info.setUndisclosedSize(size);
		}
		return info;
	}
	
	private void writeOrientationJson (OrientationInfo info, JSONObject landscapeJo, String key) {
		JSONObject o = JsonUtil.getOrCreateObject(landscapeJo, key);
		{
			JSONObject pivotJo = JsonUtil.getOrCreateObject(o, "pivot");
			JsonUtil.putInt(pivotJo, "x", Math.round(info.getPivot().getX()));
			JsonUtil.putInt(pivotJo, "y", Math.round(info.getPivot().getY()));
		}
		// Checked after the pivot is written, so a NaN width throws with the pivot already in the
		// output object.
		if(Float.isNaN(info.getUndisclosedSize().x)) throw new RuntimeException("width missing");

		{
			JSONObject sizeJo = JsonUtil.getOrCreateObject(o, "undisclosedSize");
			// Written as rounded ints, so a round trip keeps only whole numbers.
			JsonUtil.putInt(sizeJo, "width", Math.round(info.getUndisclosedSize().x));
			JsonUtil.putInt(sizeJo, "height", Math.round(info.getUndisclosedSize().y));
		}
	}
	
	public void deserialize (String value) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(value);
		} catch (JSONException e) {
			AppConfig.logException(e);
			return;
		}

		readJson(jo);

	}

	public int getFormatVersion () {
		return myFormatVersion;
	}

	public synchronized String getName () {
		return myName;
	}

	// orientation: 1 - portrait, 2 - landscape
	public synchronized OrientationInfo getOrientationInfo (int orientation) {
		if (orientation == 1) {
			return myPortraitInfo;
		}
		else if (orientation == 2) {
			return myLandscapeInfo;
		}
		else {
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public synchronized String getType () {
		return myType;
	}

	public int getVersion () {
		return myVersion;
	}

	public boolean isAllowPublish () {
		return myAllowPublish;
	}

	public static LandscapeManifest loadJson (InputStream is) throws IOException, JSONException {
		JSONObject jo = JsonUtil.readObject(is);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.readJson(jo);
		return manifest;
	}

	public synchronized void readJson (JSONObject jo) {
		if (jo == null) return;
		String type = JsonUtil.getString(jo, "type");
		// A manifest without a type is treated as a picture landscape.
		if (type == null) type = LandscapeInfo.TYPE_PICTURE;
		myAllowPublish = JsonUtil.getBoolean(jo, "allowPublish", false);
		myName = JsonUtil.getString(jo, "name");
		myType = type;
		myVersion = JsonUtil.getIntOr(jo, "version", DEFAULT_VERSION);
		// Defaults to 1, not CURRENT_FORMAT_VERSION, so a manifest without the key reads as format
		// 1 even though new ones start at 2.
		myFormatVersion = JsonUtil.getIntOr(jo, "formatVersion", 1);

		// Either may become null, from a missing key or from an entry without width.
		myPortraitInfo = readOrientationJson(jo, "portrait");
		myLandscapeInfo = readOrientationJson(jo, "landscape");

        // The old view list is discarded; the top-level object supplies the default view at index
        // 0.
        myViews.clear();
        LandscapeViewManifest vm = new LandscapeViewManifest(this);
		vm.readJson(jo);
		myViews.add(vm);

		JSONArray jviews = JsonUtil.getArray(jo, "views");
		int n;
		if (jviews != null) {
			n = jviews.length();
			for (int i = 0; i < n; i++) {
				JSONObject jview = JsonUtil.getObjectAt(jviews, i);
				vm = new LandscapeViewManifest(this);
				// Extra views take their id from the array element; the default view gets no id
				// here.
				vm.setId(JsonUtil.getString(jview, "id"));
				vm.readJson(jview);
				myViews.add(vm);
			}
		}

		if (myViews.size() == 0) {
			throw new IllegalStateException("myViews size is " + myViews.size());
		}
	}

	/**
	 * Resets the portrait and landscape orientation params.
	 */
	public synchronized void resetDisplayModeParams () {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}

	public void saveJson (OutputStream os) {
		JSONObject jo = new JSONObject();
		writeJson(jo);
		JsonUtil.writeTo(os, jo);
	}

	public String serializeToString () {
		JSONObject jo = new JSONObject();
		writeJson(jo);
		return JsonUtil.toStr(jo);
	}

	public void setAllowPublish (boolean value) {
		myAllowPublish = value;
	}

	public synchronized void setName (String value) {
		if (Utils.equalsNullSafe(myName, value)) return;
		myName = value;
	}

	// orientation: 1 - portrait, 2 - landscape
	public synchronized void setOrientationInfo (int orientation, OrientationInfo info) {
		if (orientation == 1) {
			myPortraitInfo = info;
		}
		else if (orientation == 2) {
			myLandscapeInfo = info;
		}
		else {
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public synchronized void setType (String value) {
		if (Utils.equalsNullSafe(myType, value)) return;
		myType = value;
	}

	public synchronized String toString () {
		return String.format("name=%s, type=%s", myName, myType);
	}

	public synchronized void writeJson (JSONObject jo) {
		// A fixed placeholder is written in place of a real id.
		JsonUtil.putString(jo, "id", "#missing-on-purpose");
		JsonUtil.putBoolean(jo, "allowPublish", myAllowPublish);
		JsonUtil.putInt(jo, "version", myVersion);
		JsonUtil.putInt(jo, "formatVersion", myFormatVersion);

		JsonUtil.putString(jo, "type", myType);
		JsonUtil.putString(jo, "name", myName);

		// Null orientations are left out, and readOrientationJson reads them back as null.
		if (myPortraitInfo != null) {
			writeOrientationJson(myPortraitInfo, jo, "portrait");
		}
		if (myLandscapeInfo != null) {
			writeOrientationJson(myLandscapeInfo, jo, "landscape");
		}

		// Only the default view is written, into the top-level object; no views array is written,
		// so extra views do not survive saveJson or serializeToString.
		LandscapeViewManifest vm = myViews.get(0);
		vm.writeJson(jo);
	}
	public ArrayList<LandscapeViewManifest> getViews () {
		// Returns the list itself, not a copy; LandscapeInfo.setManifest reads it by index.
		return myViews;
	}

	public LandscapeViewManifest getDefaultView () {
		return myViews.get(0);
	}

	public static class LandscapeFormatException extends RuntimeException {

		public LandscapeFormatException(String detailMessage) {
			super(detailMessage);
		}
	}
}
