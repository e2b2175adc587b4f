/*
 * Holds a pan offset and a scale; pan starts null and scale 0.
 */
package yo.lib.gl.stage.landscape;

import engine.display.Point2;

/**
 * How a landscape is panned and scaled on screen.
 */
public class LandscapeTransform {
	public Point2 pan;
	public float scale;
}
