/*
 * Runs a two-point ManRouteScript for a man dropped off at a door: first a kerb point on the
 * door's road, then the door itself. This script finishes when that walk finishes.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A man brought to a door by car: he steps onto the street in front of the door, on the side the
 * car came from (direction), and goes in.
 */
public class CarRideToDoorScript extends ManScript {
	private final StreetDoorLocation myDoor;
	private final int myDirection;

	public CarRideToDoorScript(Man man, StreetDoorLocation door, int direction) {
		super(man);
		myDoor = door;
		myDirection = direction;
	}

	@Override
	protected void doStart() {
		StreetLocation kerb = new StreetLocation();
		kerb.road = myDoor.road;
		kerb.x = myDoor.x;
		// The man starts at the road's z1 edge in line with the door, so the walk changes only z
		// unless the door's anchor shifts its x.
		kerb.z = myDoor.road.z1;
		kerb.direction = myDirection;
		java.util.ArrayList<StreetLocation> route = new java.util.ArrayList<>();
		route.add(kerb);
		route.add(myDoor);
		ManRouteScript walk = new ManRouteScript(myMan, route);
		walk.onFinishSignal.add(e -> finish());
		myMan.runScript(walk);
	}
}
