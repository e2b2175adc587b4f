/*
 * Seats the man at his chair on start and counts down a stay drawn from the cafe's stayRange. When
 * it runs out, the script frees the chair and sends him on a route from the chair's spot.
 * requestToast plays the toast animation on the current armature.
 */
package yo.lib.gl.town.cafe;

import java.util.ArrayList;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A guest of the cafe sits on his chair for a stay out of the cafe's stay range, raises his glass
 * for a toast when asked (the "toast" animation, once), then leaves on a route.
 */
public class ManCafeScript extends ManScript {
	private final CafeChairLocation myChair;
	private long myTimeLeftMs;

	public ManCafeScript(Man man, CafeChairLocation chair) {
		super(man);
		myChair = chair;
	}

	@Override
	protected void doStart() {
		myChair.man = myMan;
		myMan.setWorldZ(myChair.z);
		myMan.setScreenX(myChair.x);
		// A NaN chair y leaves the man's height as it is.
		if (!Float.isNaN(myChair.y)) myMan.setY(myChair.y);
		myMan.getBody().selectArmature("SitFront");
		myMan.getBody().setAnimationName("default");
		myMan.getBody().startAnimation();
		myTimeLeftMs = (long) myChair.cafe.stayRange.randomValue();
	}

	public void requestToast() {
		myMan.getBody().getCurrentArmature().getAnimation().gotoAndPlay("toast");
	}

	@Override
	protected void doTick(long timeMs) {
		myTimeLeftMs -= timeMs;
		if (myTimeLeftMs > 0) return;
		finish();
		MenController controller = myMan.getStreetLife().getMenController();
		// The route start copies the chair's road, x and z into a plain StreetLocation.
		StreetLocation start = new StreetLocation();
		start.road = myChair.road;
		start.x = myChair.x;
		start.z = myChair.z;
		ArrayList<StreetLocation> route = controller.getRouter().buildRoute(start, controller.randomiseRouteFinish(myMan, start));
		myMan.runScript(new ManRouteScript(myMan, route));
	}

	@Override
	protected void doFinish() {
		// Clears only this man's hold and leaves any reservation flag as it is.
		if (myChair.man == myMan) myChair.man = null;
	}
}
