/*
 * Places the man on the first location and then heads for each later one in turn, one leg at a
 * time. A leg that changes x is walked by this script's own ticks on the profile armature, with z
 * interpolated along it. A leg that changes only z runs a ManVerticalWalkScript sub-script. A leg
 * with neither is skipped at once. walkTo is the single step that chooses the leg kind and moves
 * myIndex forward.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import app.core.script.Script;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Walks a man along a route, location after location: across in profile where x changes, into
 * or out of the depth where only z does. The finish is reserved on the way (and released if the walk is cancelled); there the finish's
 * enter script takes over, or, with none, the man has walked off and exits. A route from a gate
 * keeps the gate busy until he is out of it.
 */
public class ManRouteScript extends ManScript {
	private final ArrayList<StreetLocation> myRoute;
	private int myIndex;
	private boolean myIsWalking;
	private float myStartX;
	private float myStartZ;
	private float myTargetX;
	private float myTargetZ;
	private GateLocation myPassingGate;
	private boolean myIsArrived;

	public ManRouteScript(Man man, ArrayList<StreetLocation> route) {
		super(man);
		myRoute = route;
	}

	public ArrayList<StreetLocation> getRoute() {
		return myRoute;
	}

	@Override
	protected void doStart() {
		StreetLocation start = myRoute.get(0);
		// Reserved before walking starts; arrive releases it, and so does a cancelled finish that
		// never arrived.
		myRoute.get(myRoute.size() - 1).reserve();
		myMan.selectStreetLocation(start);
		if (start instanceof GateLocation) {
			myPassingGate = (GateLocation) start;
			myPassingGate.setPassing(true);
		}
		// Index 0 is the start itself, so walking begins at index 1.
		walkTo(1);
	}

	@Override
	protected void doFinish() {
		releaseGate();
		// Only a cancelled walk that never arrived releases the finish here, because arrive has
		// already released it otherwise.
		if (myIsCancelled && !myIsArrived) myRoute.get(myRoute.size() - 1).release();
	}

	private void releaseGate() {
		if (myPassingGate == null) return;
		myPassingGate.setPassing(false);
		myPassingGate = null;
	}

	private void walkTo(int index) {
		myIndex = index;
		if (index >= myRoute.size()) {
			arrive();
			return;
		}
		// The gate is released once the man heads past the first leg, the step just out of it.
		if (index > 1) releaseGate();
		StreetLocation target = myRoute.get(index);
		float x = myMan.getWorldX();
		float z = myMan.getWorldZ();
		myTargetX = target.x;
		// Anchor 1 puts the target one man's width before road.x1, and anchor 2 one width past
		// road.x2.
		if (target.anchor == 1) myTargetX = target.road.x1 - myMan.getWidth();
		if (target.anchor == 2) myTargetX = target.road.x2 + myMan.getWidth();
		// A NaN coordinate means the man keeps his current value on that axis.
		if (Float.isNaN(myTargetX)) myTargetX = x;
		myTargetZ = Float.isNaN(target.z) ? z : target.z;
		// Within 1 unit on both axes the location counts as reached, and the next one is tried at
		// once.
		if (Math.abs(myTargetX - x) < 1) {
			if (Math.abs(myTargetZ - z) < 1) {
				walkTo(index + 1);
				return;
			}
			ManVerticalWalkScript walk = new ManVerticalWalkScript(myMan) {
				@Override
				protected void doTick(long timeMs) {
					super.doTick(timeMs);
					myMan.setY(myMan.getStreetLife().findGroundY(myMan.getWorldZ()));
				}
			};
			walk.checkTargetOnTick = true;
			walk.setTargetX(myTargetX);
			walk.setTargetZ(myTargetZ);
			walk.onFinishSignal.add(e -> {
				// A cancelled sub-walk ends the route; otherwise the walk moves on to the next
				// location.
				if (!e.script.isCancelled()) walkTo(myIndex + 1);
			});
			runSubScript(walk);
			return;
		}
		myStartX = x;
		myStartZ = z;
		myMan.setDirection(myTargetX > x ? 2 : 1);
		myMan.updateXSpeed();
		myMan.getBody().selectArmature("Profile");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myIsWalking = true;
	}

	@Override
	protected void doTick(long timeMs) {
		if (!myIsWalking) return;
		float x = myMan.getWorldX() + myMan.vx * timeMs;
		// An overshoot is clamped to the target, so the interpolated z below never passes its
		// target either.
		boolean arrived = myMan.vx > 0 ? x >= myTargetX : x <= myTargetX;
		if (arrived) x = myTargetX;
		myMan.setWorldX(x);
		// z follows x linearly: from (0, 10) toward (100, 20), x 50 gives z 15. The divisor can't
		// be zero, because legs under 1 unit of x go the vertical way.
		float z = myStartZ + (myTargetZ - myStartZ) * (x - myStartX) / (myTargetX - myStartX);
		myMan.setWorldZ(z);
		myMan.setY(myMan.getStreetLife().findGroundY(z));
		if (arrived) {
			myIsWalking = false;
			walkTo(myIndex + 1);
		}
	}

	private void arrive() {
		myIsArrived = true;
		StreetLocation finish = myRoute.get(myRoute.size() - 1);
		// The enter script is created before the reservation is dropped; the reservation is
		// dropped whether or not a script comes back.
		Script enter = finish.createEnterScript(myMan);
		finish.release();
		if (enter != null) {
			myMan.runScript(enter);
			return;
		}
		finish();
		myMan.exited();
	}
}
