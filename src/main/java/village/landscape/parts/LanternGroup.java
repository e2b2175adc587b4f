/*
 * Creates four lantern parts bound to clips lantern1_mc to lantern4_mc.
 */
package village.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;

public class LanternGroup extends LandscapePart {
	public LanternGroup() {
		for (int i = 0; i < 4; i++) {
			add(new LanternPart("lantern" + (i + 1) + "_mc"));
		}
	}
}
