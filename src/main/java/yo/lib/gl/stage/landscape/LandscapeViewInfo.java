/*
 * Links a view manifest to the LandscapeInfo it belongs to; OrientationInfo holds one transform
 * for each screen orientation.
 */
package yo.lib.gl.stage.landscape;

/**
 * One view of a LandscapeInfo (the default view, or e.g. the night view), with its manifest.
 */
public class LandscapeViewInfo {
	public static final String ID_NIGHT = "night";

	private final LandscapeInfo myInfo;
	/**
	 * Null until setManifest, so getManifest may return null.
	 */
	private LandscapeViewManifest myManifest;

	public LandscapeViewInfo(LandscapeInfo info) {
		myInfo = info;
	}

	public LandscapeViewManifest getManifest() {
		return myManifest;
	}

	public void setManifest(LandscapeViewManifest value) {
		myManifest = value;
	}

	/**
	 * The user's transform of the landscape for one screen orientation; null until one is set.
	 */
	public static class OrientationInfo {
		public LandscapeTransform transform;

		/**
		 * Shallow copy: the transform object is shared with the original.
		 */
		public OrientationInfo copy() {
			OrientationInfo result = new OrientationInfo();
			// Because the transform is shared, changing its pan or scale through the copy changes
			// the original too; only assigning a new transform makes the two differ.
			result.transform = transform;
			return result;
		}
	}
}
