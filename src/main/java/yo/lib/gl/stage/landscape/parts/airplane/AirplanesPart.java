/*
 * Sends single airplanes across the view on the pause timer, and on request through the
 * spawnAirplane special event, with size and speed scaled by distance.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import app.core.Range;
import rs.lib.gl.actor.HorizontalScroller;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.parts.FlyingObjectsPart;

/**
 * Airplanes behind the land's art: now and then, and at the "spawnAirplane" event, one crosses
 * the view at a height (vector units) of yRange and a distance (metres) of distanceRange, smaller
 * and slower the farther it is.
 */
public class AirplanesPart extends FlyingObjectsPart {
	private static final float WIDTH = 60;
	private static final float HEIGHT = 12;
	/**
	 * Vector units a second at 1000 metres.
	 */
	private static final float SPEED = 60;

	public Range yRange = new Range(0, 0);
	public Range distanceRange = new Range(1000, 1000);

	public AirplanesPart() {
		super("airplanes", ANCHOR_FIRST, 30000, 120000);
	}

	@Override
	protected boolean doSpecialEvent(String type) {
		// Other events, or any event while the part is detached, are left unhandled by returning
		// false.
		if (!"spawnAirplane".equals(type) || !isAttached) return false;
		spawn();
		return true;
	}

	@Override
	protected void spawn() {
		float distance = distanceRange.randomValue();
		// Scale is 1000 over the distance: at 2000 metres the plane is half size and half speed,
		// at 500 metres it is twice both.
		float scale = 1000 / distance;
		LandscapeActor plane = createFlyer("airplane", WIDTH, HEIGHT, 0xD0D0D0, distance);
		plane.setScale(scale);
		// A random yRange value in vector units, turned into pixels by the vector scale.
		plane.setWorldY(yRange.randomValue() * getVectorScale());
		plane.vx = (Math.random() < 0.5 ? -1 : 1) * SPEED * getVectorScale() * scale;
		fly(plane, new HorizontalScroller(plane));
	}
}
