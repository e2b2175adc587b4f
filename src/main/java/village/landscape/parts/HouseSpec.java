/*
 * Holds the lighting settings of one house: the two times read by HouseLightPart's clock, a
 * garland flag, and an optional door type whose value tower changes the light rule.
 */
package village.landscape.parts;

public class HouseSpec {
	public float distance;
	public float offset;
	public boolean hasGarland;
	public String doorType;

	public HouseSpec(String str, float f, float f2) {
		this(str, f, f2, false);
	}

	public HouseSpec(String str, float f, float f2, boolean z) {
		this(str, f, f2, z, null);
	}

	public HouseSpec(String str, float f, float f2, boolean z, String str2) {
		this.distance = f;
		this.offset = f2;
		this.hasGarland = z;
		this.doorType = str2;
	}

}
