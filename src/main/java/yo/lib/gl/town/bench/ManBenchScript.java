/*
 * Runs on a man placed on the seat. doStart poses him, doTick counts down and then hands him to a
 * route script that runs from the seat to a random finish, and doFinish frees the seat.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A man sits on a bench seat, facing front, for half a minute to two minutes (less when he sat
 * there already as the street filled), then gets up and walks a route away; the seat is vacant
 * again.
 */
public class ManBenchScript extends ManScript {
	public boolean startSitting;
	private final BenchPart myBench;
	private final BenchSeat mySeat;
	private long myTimeLeftMs;

	public ManBenchScript(BenchPart bench, BenchSeat seat) {
		super(seat.man);
		myBench = bench;
		mySeat = seat;
	}

	public BenchSeat getSeat() {
		return mySeat;
	}

	@Override
	protected void doStart() {
		Man man = myMan;
		// Claims the seat at start even if it was only reserved.
		mySeat.man = man;
		StreetBenchPart bench = (StreetBenchPart) myBench;
		man.setWorldZ(bench.z - 1);
		man.setScreenX(bench.getSeatX(mySeat));
		man.setY(bench.seatScreenY);
		man.getBody().selectArmature(man.canSitFront ? "SitFront" : "Front");
		man.getBody().setAnimationName("default");
		man.getBody().startAnimation();
		// Example: a draw of 0.5 gives 75000 ms; with startSitting, a second draw of 0.2 cuts that
		// to 15000 ms.
		myTimeLeftMs = (long) ((30000 + Math.random() * 90000) * (startSitting ? Math.random() : 1));
	}

	@Override
	protected void doTick(long timeMs) {
		myTimeLeftMs -= timeMs;
		if (myTimeLeftMs > 0) return;
		finish();
		MenController controller = ((StreetBenchPart) myBench).streetLife.getMenController();
		// The route starts from a BenchLocation at this seat, so the walk begins in front of the
		// bench.
		BenchLocation start = new BenchLocation((StreetBenchPart) myBench, mySeat, myMan);
		StreetLocation finish = controller.randomiseRouteFinish(myMan, start);
		ArrayList<StreetLocation> route = controller.getRouter().buildRoute(start, finish);
		myMan.runScript(new ManRouteScript(myMan, route));
	}

	@Override
	protected void doFinish() {
		if (mySeat.man == myMan) mySeat.man = null;
	}
}
