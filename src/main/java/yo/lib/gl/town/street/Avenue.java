/*
 * A Road with a second, near pair of x bounds, so that its sides can converge with depth.
 */
package yo.lib.gl.town.street;

/**
 * A road into the depth: people walk it from front to back (z2 to z1), its sides drawing
 * together from the near x range (nearX1..nearX2 at z2) to the far one (x1..x2 at z1).
 */
public class Avenue extends Road {
	public float nearX1;
	public float nearX2;

	public Avenue(float x1, float x2, float z1, float z2, float nearX1, float nearX2) {
		super(x1, x2, z1, z2);
		this.nearX1 = nearX1;
		this.nearX2 = nearX2;
	}

	/**
	 * The x at depth z of the avenue's side for the direction: the walk away (3) keeps to the
	 * right side, the walk toward the viewer (4) and the others to the left one.
	 */
	public float getXForZ(float z, int direction) {
		// k is 0 at z1 and 1 at z2. Example: with z1 0, z2 100, x1 40 and nearX1 10, z 50 on the
		// left side gives 40 + (10 - 40) * 0.5 = 25.
		float k = (z - z1) / (z2 - z1);
		float far = direction == 3 ? x2 : x1;
		float near = direction == 3 ? nearX2 : nearX1;
		return far + (near - far) * k;
	}
}
