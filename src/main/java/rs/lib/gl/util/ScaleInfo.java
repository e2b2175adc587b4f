/*
 * Holds a scale with its index; scaleX and scaleY start at 1.
 */
package rs.lib.gl.util;

public class ScaleInfo {

	public float scaleX = 1;
	public float scaleY = 1;
	public int index = 0;
	public float scale = 1;
	
	public ScaleInfo(int index, float scale) {
		this.index = index;
		this.scale = scale;
	}
}
