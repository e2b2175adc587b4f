/*
 * Holds the state of one landscape (id, optional local path, manifest, per-view infos and
 * per-orientation settings) and reports changes through onChange. Setters that change a watched
 * field call invalidateAll, which marks a shared LandscapeInfoDelta as all-changed and resumes a
 * DelayedCall. When that call runs, validate hands the delta to onChange listeners and clears it,
 * so several changes in a row arrive as one event. apply lets a caller flush the pending delta on
 * demand. The view list starts with the default view at index 0, and setManifest keeps later views
 * matched to the manifest's views by id.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import rs.lib.util.Utils;

import app.signal.DataEvent;
import app.signal.Signal;
import app.event.Event;
import support.core.DebugFlags;
import app.thread.DelayedCall;
import app.core.support.thread.ThreadController;
import host.model.landscape.natives.NativeLandscapeIds;

public class LandscapeInfo {
	public static final String FILE_EXTENTION = "yla";
	public static final String PHOTO_FILE_NAME = "photo.jpg";
	public static final String DEPTH_MAP_FILE_NAME = "depth_map.jpg";
	public static final String MASK_FILE_NAME = "mask.png";
	public static final String PARALLAX_MAP_FILE_NAME = "parallax_map.jpg";
	public static final String MANIFEST_FILE_EXTENTION = "ywlj";
	public static final String MANIFEST_FILE_NAME = "landscape" + "." + MANIFEST_FILE_EXTENTION;
	public static final String FILE_NAME_SUFFIX = "." + LandscapeInfo.FILE_EXTENTION;
	public static final String MIME_TYPE = "application/yowindow";
	public static final String TYPE_PICTURE = "picture";
	public static final String PICTURE_ID_PREFIX = "picture.";
	public static final String TYPE_PLUGIN = "plugin";
	public static final String CONTENT_SCHEME_PREFIX = "content://";

	public static final String NATIVE_ID_PREFIX = "com.yowindow.";
	public static final String FILE_SCHEME_PREFIX = "file://";
	public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new2";
	/**
	 * Global landscape id.
	 */
	public static final String ID_GLOBAL = "#global";
	/**
	 * Special ID requesting random landscape.
	 */
	public static final String ID_RANDOM = "#random";

	private long myTimestamp;
	private String myId;
	private String myLocalPath;
	private Class<Landscape> myClass;
	private LandscapeManifest myManifest;
	/**
	 * Index 0 is the default view, added in the constructor; later entries follow the manifest's
	 * extra views and are looked up by their manifest id.
	 */
	private ArrayList<LandscapeViewInfo> myViews = new ArrayList();

	public Signal onChange;
	private DelayedCall myValidateAction;
	/**
	 * Pending change set; null means nothing is waiting to be dispatched. Shared by requestDelta
	 * and validate under this object's lock.
	 */
	private LandscapeInfoDelta myDelta = null;
	private long myServerVersionCheckTimestamp;
	private Runnable validate = new Runnable() {

		/**
		 * Dispatches the pending delta, if any.
		 */
		@Override
		public void run () {
			synchronized (LandscapeInfo.this) {
				if (myDelta == null) return;
				LandscapeInfoDelta delta = myDelta;
				// Cleared before dispatch, so a listener that changes this info again gets a fresh
				// delta and a new event instead of altering the one being delivered.
				myDelta = null;
				DataEvent e = new DataEvent(Event.Companion.getChange(), delta);
				onChange.dispatch(e);
			}
		}
		
	};
	private boolean myIsNotified = true;
	private boolean myIsNew;
	@Deprecated
	private long myUnlockTimestamp;
	private long myFilesExpirationGmt;
	private boolean myIsReloadPending = false;
	private LandscapeViewInfo.OrientationInfo myPortraitInfo = new LandscapeViewInfo.OrientationInfo();
	private LandscapeViewInfo.OrientationInfo myLandscapeInfo = new LandscapeViewInfo.OrientationInfo();
	@Deprecated
	private boolean myIsUnlocked = false;

	public LandscapeInfo(String landscapeId){
		this(landscapeId, null);
	}
	
	public LandscapeInfo (String landscapeId, ThreadController threadController) {
		myViews.add(new LandscapeViewInfo(this));
		myId = landscapeId;
		if (landscapeId != null && landscapeId.startsWith(LandscapeInfo.FILE_SCHEME_PREFIX)) {
			String path = landscapeId.replace(FILE_SCHEME_PREFIX, "");
			setLocalPath(path);
		}
		onChange = new Signal();
		// validate runs later through this DelayedCall; requestDelta resumes it and apply finishes
		// it.
		myValidateAction = new DelayedCall(validate, "Landscape.validate()", threadController);
	}

	public static String buildLocalLandscapeId(File file) {
		return FILE_SCHEME_PREFIX + file.getAbsolutePath();
	}

	public static boolean isContentUrl(String url) {
		// url must not be null; unlike isLocal, there is no null check here.
		return url.startsWith(CONTENT_SCHEME_PREFIX);
	}

	public static boolean isLocal(String value){
		if (value == null) return false;
		return value.startsWith(FILE_SCHEME_PREFIX);
	}

	public static boolean isNative(String value){
		if(value == null) return false;
		return NativeLandscapeIds.contains(value);
	}

    public static boolean isRemote(String value) {
        if(value == null) return false;
        return value.startsWith("http:") || value.startsWith("https:");
    }

    public static String normalizeId(String value) {
		if (value == null) return null;
		return value.indexOf(FILE_SCHEME_PREFIX) == 0 ? value.substring(FILE_SCHEME_PREFIX.length()) : value;
	}

	public synchronized void apply () {
		// Forces the pending validate so the delta is dispatched now; LandscapeInfoCollection
		// calls this on each info before dispatching its own delta.
		myValidateAction.finish();
	}

	public LandscapeViewInfo findViewById (String id) {
		int count = myViews.size();
		// Starts at 1, so the default view at index 0 is never returned; the result is null when
		// no extra view has that id.
		for (int i = 1; i < count; i++) {
			LandscapeViewInfo view = myViews.get(i);
			if (Utils.equalsNullSafe(view.getManifest().getId(), id)) return view;
		}
		return null;
	}

    public LandscapeViewInfo getDefaultView() {
        return myViews.get(0);
    }

    public long getFilesExpirationGmt () {
		return myFilesExpirationGmt;
	}

	public synchronized String getId () {
		return myId;
	}
	
	public synchronized Class<Landscape> getLandscapeClass(){
		return myClass;
	}

	public synchronized String getLocalPath () {
		return myLocalPath;
	}
	
	public LandscapeManifest getManifest () {
		return myManifest;
	}


	// orientation: 1 - portrait, 2 - landscape
	public synchronized LandscapeViewInfo.OrientationInfo getOrientationInfo (int orientation) {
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
	
	public long getServerVersionCheckTimestamp () {
		return myServerVersionCheckTimestamp;
	}

	public long getTimestamp () {
		return myTimestamp;
	}

	public Uri getUri() {
	    return Uri.parse(myId);
    }

	public boolean hasManifest () {
		return myManifest != null;
	}

	public void invalidateAll () {
		// Marks everything as changed rather than a single field; each watched setter goes through
		// this.
		requestDelta().all = true;
	}
	
	public boolean isContentUri(){
		return isContentUrl(myId);
	}

	public boolean isNew () {
		return myIsNew;
	}

	public boolean isNotified () {
		return myIsNotified;
	}
	
	public boolean isReloadPending () {
		return myIsReloadPending;
	}

	public synchronized LandscapeInfoDelta requestDelta() {
		// Reuses the pending delta so changes made before validate runs merge into one; resume is
		// called on every request, even when a delta already exists.
		if (myDelta == null) myDelta = new LandscapeInfoDelta(this);
		myValidateAction.resume();
		return myDelta;
	}

	public void setFilesExpirationGmt (long value) {
		// Equal values return early so no-op writes do not wake listeners; setNew, setNotified,
		// setReloadPending and setUnlockTimestamp follow the same pattern.
		if (myFilesExpirationGmt == value) return;
		myFilesExpirationGmt = value;
		invalidateAll();
	}

	public synchronized void setLandscapeClass (Class<Landscape> value) {
		myClass = value;
	}
	
	public synchronized void setLocalPath (String path) {
		if (DebugFlags.crashlyticsEnabled && path != null && path.startsWith(FILE_SCHEME_PREFIX)){
			throw new RuntimeException("path must NOT contain schema");
		}
		if (DebugFlags.crashlyticsEnabled && myId != null && myId.startsWith(CONTENT_SCHEME_PREFIX)) {
			throw new RuntimeException("Document landscapes do NOT have local path");
		}
		myLocalPath = path;
	}

	public void setManifest (LandscapeManifest manifest) {
		myManifest = manifest;
        // manifest must not be null. Index 0 always takes the manifest's default view, which is
        // why the loop below starts at 1.
        myViews.get(0).setManifest(manifest.getDefaultView());
        ArrayList<LandscapeViewManifest> vmanifests = manifest.getViews();
        int n = vmanifests.size();
        for (int i = 1; i < n; i++) {
            LandscapeViewManifest vm = vmanifests.get(i);
            // Matched by view id, so calling setManifest again updates existing view infos instead
            // of adding duplicates; views absent from the new manifest are kept.
            LandscapeViewInfo view = findViewById(vm.getId());
            if (view == null) {
                view = new LandscapeViewInfo(this);
                myViews.add(view);
            }
            view.setManifest(vm);
        }
	}

	public void setNew (boolean value) {
		if (myIsNew == value) return;
		myIsNew = value;
		invalidateAll();
	}

	public void setNotified(boolean value){
		if(myIsNotified == value) return;
		myIsNotified = value;
		invalidateAll();
	}

	/**
	 * Uses the same orientation codes as getOrientationInfo (1 portrait, 2 landscape); any other
	 * value throws.
	 */
	public synchronized void setOrientationInfo (int orientation, LandscapeViewInfo.OrientationInfo info) {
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
	
	public void setReloadPending (boolean value) {
		if (myIsReloadPending == value)
			return;
		myIsReloadPending = value;
		invalidateAll();
	}
	public void setServerVersionCheckTimestamp (long value) {
		// Unlike the flag setters, the timestamp setters change the value without invalidating, so
		// no change event follows.
		myServerVersionCheckTimestamp = value;
	}
	
	public void setTimestamp (long value) {
		myTimestamp = value;
	}

	@Deprecated
	public void setUnlockTimestamp (long value) {
		if (myUnlockTimestamp == value) return;
		myUnlockTimestamp = value;
		invalidateAll();
	}

	public synchronized String toString () {
		String manifestValue = myManifest == null ? "" : myManifest.toString();
		return String.format("id=%s, manifest=%s, path=%s", myId, manifestValue, myLocalPath);
	}
}
