/*
 * Holds the changed LandscapeInfo and an all flag that starts false.
 */
package yo.lib.gl.stage.landscape;

/**
 * What changed in one LandscapeInfo; all means everything is to be taken as changed.
 */
public class LandscapeInfoDelta {
	public LandscapeInfo info;
	public boolean all;

	public LandscapeInfoDelta(LandscapeInfo info) {
		this.info = info;
	}
}
