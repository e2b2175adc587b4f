/*
 * Lays out the lit houses of the village from a fixed table of specs, adding a HouseLightPart for
 * indices 0, 3, 4, 5 and 6.
 */
package village.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;

public class HouseRow extends LandscapePart {
	private static final HouseSpec[] houseSpecs = new HouseSpec[]{new HouseSpec("Müller", 7.0f, 22.0f, true), new HouseSpec("Virtanen", 9.0f, 0.0f), new HouseSpec("Jones", 9.0f, 0.0f), new HouseSpec("Simths", 8.0f, 0.5f, true), new HouseSpec("Tower", 7.0f, 1.5f, false, "tower"), new HouseSpec("Ivanovs", 10.0f, 1.25f, true), new HouseSpec("Martin", 7.5f, 23.25f), new HouseSpec("Novák", 9.0f, 0.0f)};

	public HouseRow() {
		addHouse(0);
		addHouse(3);
		addHouse(4);
		addHouse(5);
		addHouse(6);
	}

	private void addHouse(int i) {
		// Clip names are 1-based: index 3 yields house4_mc with the garland spec (8, 0.5).
		add(new HouseLightPart("house" + (i + 1) + "_mc", houseSpecs[i]));
	}
}
