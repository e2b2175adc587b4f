/*
 * Builds one static part for each entry of MountainDistances, named mountain1 to mountain9, each
 * snowy in winter and given parallax at its distance.
 */
package app.landscape.street;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public final class MountainsPart extends LandscapePart {
	public MountainsPart() {
		super();
		float[] distances = MountainDistances.getDistances();
		int i = 0;
		for (float day: distances) {
			// Incremented before use, so names start at mountain1.
			i++;
			String name = "mountain" + i;
			StaticObjectPart part = new StaticObjectPart(name, day);
			part.snowInWinter = true;
			part.setParallaxDistance(day / 1.0f);
			add(part);
		}
	}

}
