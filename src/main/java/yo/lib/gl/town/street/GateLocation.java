/*
 * A StreetLocation tied to a StreetLife that counts the men passing through it. It supplies the
 * hooks that ManRouteScript and spawning use: spawn starts a route from it, selected places a man
 * on it, and its enter script ends a route with the man exiting.
 */
package yo.lib.gl.town.street;

import app.core.script.Script;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;

/**
 * A place where people come onto the street and leave it (a door, a gate): a man selected here
 * stands in it, a man spawned here walks out on a route, and a route that ends here takes the man
 * in. It is busy while someone passes through.
 */
public class GateLocation extends StreetLocation {
	protected final StreetLife myStreetLife;
	/**
	 * A count rather than a flag, so overlapping passers keep the gate busy until each one has
	 * called setPassing(false).
	 */
	private int myPassingCount;

	public GateLocation(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public boolean isBusy() {
		return myPassingCount != 0;
	}

	public void setPassing(boolean value) {
		myPassingCount += value ? 1 : -1;
	}

	/**
	 * The man comes out here and walks to a random finish.
	 */
	public void spawn(Man man) {
		MenController controller = myStreetLife.getMenController();
		StreetLocation finish = controller.randomiseRouteFinish(man, this, true);
		man.runScript(new ManRouteScript(man, controller.getRouter().buildRoute(this, finish)));
	}

	/**
	 * Puts the man in the gate, on the street life.
	 */
	public void selected(Man man) {
		man.setWorldZ(z);
		man.setScreenX(x);
		// Added to the street life only when not already a child of it, so selecting the man again
		// doesn't add him twice.
		if (!myStreetLife.isChild(man)) myStreetLife.addActor(man);
		man.setY(myStreetLife.findGroundY(z));
		doOpen();
	}

	@Override
	public Script createEnterScript(Man man) {
		return new ManScript(man) {
			@Override
			protected void doStart() {
				// Opens the gate, then finishes the script and has the man exit, all within the
				// same start call.
				doOpen();
				finish();
				man.exited();
			}
		};
	}

	/**
	 * Does nothing here; subclasses override it for their opening.
	 */
	protected void doOpen() {
	}
}
