/*
 * Base for parts that send flyers across the view. While the part plays, it listens to the stage
 * model's ticker and counts down a random pause; when the pause runs out, it picks the next one
 * and calls spawn. The subclass builds flyers with createFlyer and hands each to fly, which places
 * it at the starting edge, adds it to the content container and runs a scroller whose finish
 * removes and disposes it. Detaching stops the ticking and disposes any flyers still in the air.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;

import app.color.ColorMatrix;
import app.event.Event;
import app.event.Listener;
import app.sprite.RootContainer;
import rs.lib.gl.actor.HorizontalScroller;
import rs.lib.time.Ticker;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Things that fly across the landscape (birds, airplanes, balloons): while the landscape plays, a
 * new one sets off after a pause from minPauseMs to maxPauseMs of the stage ticker. Each flies
 * over the view at its vx and goes once it has left the view.
 */
public abstract class FlyingObjectsPart extends LandscapePart {
	/**
	 * Flyers in the air, kept so doDetach can dispose them.
	 */
	private final ArrayList<LandscapeActor> flyers = new ArrayList<>();
	private final long minPauseMs;
	private final long maxPauseMs;
	/**
	 * Counts down by the ticker's delta. The constructor schedules it, so the first flyer waits a
	 * full pause. It is not reset when play stops, so the countdown goes on from where it was.
	 */
	private long untilNextMs;
	private Ticker ticker;

	private final Listener<Event> onTick = e -> {
		untilNextMs -= ticker.getDelta();
		if (untilNextMs > 0) return;
		// Only one spawn happens per tick, even when the delta was longer than a pause; the
		// overshoot is dropped.
		schedule();
		spawn();
	};

	protected FlyingObjectsPart(String path, String anchor, long minPauseMs, long maxPauseMs) {
		super(path, anchor);
		this.minPauseMs = minPauseMs;
		this.maxPauseMs = maxPauseMs;
		schedule();
	}

	/**
	 * Sends off one (a flock of birds, an airplane, a balloon).
	 */
	protected abstract void spawn();

	/**
	 * A plain shape of the colour at the distance, its size in vector units, at scale 1.
	 */
	protected LandscapeActor createFlyer(String name, float width, float height, int color, float distance) {
		float vectorScale = getVectorScale();
		RootContainer body = new RootContainer();
		body.setSize(width * vectorScale, height * vectorScale);
		float[] light = ColorMatrix.newIdentity();
		// The colour is multiplied by the stage model's colour transform for that distance, so
		// flyers are tinted by the scene at their depth.
		stageModel.findColorTransform(light, distance);
		float[] ct = body.requestColorTransform();
		ColorMatrix.setMultiplier(ct, color);
		ColorMatrix.multiply(ct, light);
		body.applyColorTransform();
		LandscapeActor actor = new LandscapeActor(getView(), body);
		actor.name = name;
		return actor;
	}

	/**
	 * Flies the actor from the edge of the view it sets off from (the left one for a positive vx)
	 * over to the other one, by the scroller that the caller may have extended.
	 */
	protected void fly(LandscapeActor actor, HorizontalScroller scroller) {
		scroller.startX = 0;
		scroller.endX = getView().getWidth();
		// Half a width beyond the edge: with vx 50, width 20 and a view 800 wide, x starts at -10;
		// with vx -50 it starts at 810.
		actor.setWorldX(actor.vx >= 0 ? scroller.startX - actor.getWidth() / 2 : scroller.endX + actor.getWidth() / 2);
		getContentContainer().addChild(actor);
		flyers.add(actor);
		scroller.onFinishSignal.add(e -> {
			flyers.remove(actor);
			// Checked because doDetach may already have disposed it.
			if (!actor.isDisposed()) actor.dispose();
		});
		actor.runScript(scroller);
	}

	private void schedule() {
		// Uniform in [min, max): 20000 and 60000 give pauses from 20 to 60 seconds.
		untilNextMs = minPauseMs + (long) (Math.random() * (maxPauseMs - minPauseMs));
	}

	@Override
	protected void doPlay(boolean value) {
		// The old subscription is removed first, so repeated play calls never add the listener
		// twice.
		if (ticker != null) ticker.onTick.remove(onTick);
		ticker = value ? stageModel.ticker : null;
		if (ticker != null) ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		doPlay(false);
		// Iterates a copy so the loop is not disturbed if a finish handler removes from flyers
		// during disposal.
		for (LandscapeActor actor : new ArrayList<>(flyers)) {
			actor.dispose();
		}
		flyers.clear();
	}
}
