/*
 * Builds the list of StreetLocations that ManRouteScript walks, from a start and a finish. A door
 * start adds its outside location, and a gate start adds a random road point at the gate's x. If
 * start and finish lie on different roads, the centre of their intersection is added when the
 * street life lists one. A gate finish gets a road point before it as well.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Builds a man's route between two locations of the street life's map: out of a gate onto its
 * road, over the intersection where the roads cross, and off the road into the finish's gate.
 */
public class ManStreetRouter {
	private final StreetLife myStreetLife;

	public ManStreetRouter(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish) {
		ArrayList<StreetLocation> route = new ArrayList<>();
		route.add(start);
		if (start instanceof StreetDoorLocation && ((StreetDoorLocation) start).outsideLocation != null) {
			route.add(((StreetDoorLocation) start).outsideLocation);
		} else if (start instanceof GateLocation) {
			route.add(createRoadLocation(start.x, start.road));
		}
		// The same road, or a missing road at either end, gives no crossing point; roads with no
		// listed intersection also get no middle point.
		if (start.road != finish.road && start.road != null && finish.road != null) {
			Intersection crossing = findIntersection(start.road, finish.road);
			if (crossing != null) {
				StreetLocation l = new StreetLocation();
				l.road = crossing.avenue;
				// The centre of the crossing is the avenue's middle x and the street's middle z: x
				// 100 to 140 and z 50 to 70 give (120, 60).
				l.x = (crossing.avenue.x1 + crossing.avenue.x2) / 2;
				l.z = (crossing.street.z1 + crossing.street.z2) / 2;
				route.add(l);
			}
		}
		if (finish instanceof GateLocation) route.add(createRoadLocation(finish.x, finish.road));
		route.add(finish);
		return route;
	}

	private StreetLocation createRoadLocation(float x, Road road) {
		StreetLocation l = new StreetLocation();
		l.road = road;
		l.x = x;
		// The depth comes from road.randomiseZ, called anew for each point, so the step out of a
		// gate and the step into it need not share a z.
		l.z = road.randomiseZ();
		return l;
	}

	private Intersection findIntersection(Road a, Road b) {
		for (Intersection i : myStreetLife.intersections) {
			// The match ignores order: a and b can be street and avenue either way round, and the
			// first matching entry in the list wins.
			if ((i.street == a || i.avenue == a) && (i.street == b || i.avenue == b)) return i;
		}
		return null;
	}
}
