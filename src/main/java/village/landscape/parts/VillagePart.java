/*
 * Assembles the village layer at distance 200: palms, lit houses, lanterns and a static green
 * backdrop clip, added in that order.
 */
package village.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class VillagePart extends LandscapePart {
	public VillagePart() {
		super("village_mc");
		this.myDistance = 200.0f;
		add(new PalmGroup());
		add(new HouseRow());
		add(new LanternGroup());
		add(new StaticObjectPart("greenBack1_mc", 200.0f));
	}
}
