/*
 * Launches one balloon per spawn. Its scale comes from a distance picked in zRange, it starts
 * standing on groundLevel, and an extended scroller lifts it while it drifts sideways with the
 * wind.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.core.Range;
import rs.lib.gl.actor.HorizontalScroller;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.parts.FlyingObjectsPart;

/**
 * Hot-air balloons at a distance (metres) of zRange: now and then while the landscape plays, one
 * takes off from groundLevel (pixels of the part), rises to its height and drifts off with the
 * wind, faster the stronger the wind.
 */
public class BalloonsPart extends FlyingObjectsPart {
	private static final float WIDTH = 30;
	private static final float HEIGHT = 40;
	/**
	 * Vector units a second at 500 metres: the rise, and the drift for each metre a second of
	 * wind (at least one).
	 */
	private static final float RISE_SPEED = 15;
	private static final float DRIFT_SPEED = 10;
	private static final float FLIGHT_HEIGHT = 400;

	public Range zRange = new Range(500, 500);
	public float groundLevel;

	public BalloonsPart(String path, String anchor) {
		super(path, anchor, 60000, 180000);
	}

	@Override
	protected void spawn() {
		float vectorScale = getVectorScale();
		// A distance of 1000 gives scale 0.5; 500 / scale turns it back into the distance for the
		// colour.
		float scale = 500 / zRange.randomValue();
		LandscapeActor balloon = createFlyer("balloon", WIDTH, HEIGHT, 0xE04040, 500 / scale);
		balloon.setScale(scale);
		// top puts the balloon's bottom on groundLevel; flightTop is FLIGHT_HEIGHT vector units
		// higher, both scaled.
		float top = groundLevel - HEIGHT * vectorScale * scale;
		float flightTop = top - FLIGHT_HEIGHT * vectorScale * scale;
		balloon.setWorldY(top);
		float wind = stageModel.getWindSpeed2d();
		// With no wind the side is picked at random; otherwise the balloon goes where the wind's
		// sign points.
		float direction = wind != 0 ? Math.signum(wind) : (Math.random() < 0.5 ? -1 : 1);
		// Math.max keeps the drift at no less than one metre a second of wind: a wind of 0.3
		// drifts like 1, a wind of 3 three times faster.
		balloon.vx = direction * Math.max(1, Math.abs(wind)) * DRIFT_SPEED * vectorScale * scale;
		fly(balloon, new HorizontalScroller(balloon) {
			@Override
			protected void doTick(long timeMs) {
				// Rises by RISE_SPEED vector units a second of timeMs and stops at flightTop,
				// since a smaller y is higher.
				float y = balloon.getWorldY() - timeMs * RISE_SPEED * vectorScale * scale / 1000;
				balloon.setWorldY(Math.max(flightTop, y));
				super.doTick(timeMs);
			}
		});
	}
}
