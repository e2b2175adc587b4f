/*
 * Spawns a single seasonal walker on the street life's ticker while the controller is enabled.
 * Each tick checks the enabled flag and the due time, then draws the next due time before
 * spawning. The spawned man gets a random role, then a route from a road entrance to a random
 * finish built by the men controller's router. The controller subscribes to the ticker in its
 * constructor, so dispose must be called to unsubscribe.
 */
package yo.lib.gl.town.street;

import app.event.Event;
import app.event.Listener;
import rs.lib.time.Ticker;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.NewMan;

/**
 * In the new-year period, Moroz or Claus walks the street now and then: one every minute or two
 * while enabled.
 */
public class MorozClausController {
	private final MenController myMenController;
	private Ticker myTicker;
	private boolean myIsEnabled;
	/**
	 * Stays -1 until setEnabled(true) first schedules; while disabled, onTick returns before
	 * reading it.
	 */
	private long myNextTime = -1;

	private final Listener<Event> onTick = e -> {
		if (!myIsEnabled || myTicker.getTime() < myNextTime) return;
		// Rescheduling before spawning makes the gap between spawns the random interval alone,
		// whatever spawn costs.
		schedule();
		spawn();
	};

	public MorozClausController(MenController menController) {
		myMenController = menController;
		myTicker = menController.getStreetLife().getStageModel().ticker;
		myTicker.onTick.add(onTick);
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		// Turning off keeps the old due time, so re-enabling always draws a fresh one rather than
		// spawning at once on a stale time.
		if (value) schedule();
	}

	private void schedule() {
		// The delay is 60000 plus up to another 60000 ticker units, e.g. random 0.5 gives 90000.
		myNextTime = myTicker.getTime() + (long) (60000 * (1 + Math.random()));
	}

	private void spawn() {
		Man man = new NewMan(myMenController.getStreetLife().getCreatureContext());
		man.vectorScale = myMenController.getStreetLife().getVectorScale();
		// Each role has an even chance.
		man.role = Math.random() < 0.5 ? NewMan.MOROZ : NewMan.CLAUS;
		man.randomise();
		StreetLocation start = myMenController.randomiseRoadEntrance(man);
		StreetLocation finish = myMenController.randomiseRouteFinish(man, start, true);
		man.runScript(new ManRouteScript(man, myMenController.getRouter().buildRoute(start, finish)));
	}

	public void dispose() {
		myTicker.onTick.remove(onTick);
	}
}
