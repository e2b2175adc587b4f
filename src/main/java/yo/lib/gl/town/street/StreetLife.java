/*
 * Acts as the landscape part that owns the town's street map, the places people use and the actors
 * drawn on it. initMap files the roads into typed lists once the subclass has built them. The
 * first attach creates the creature context, starts the men controller and asks for a motorbikes
 * controller. After that, addActor and removeActor keep the content container, depth order and men
 * controller in step. Every Man added is also watched for disposal, so a man that disposes itself
 * leaves the controller's count without a removeActor call. clear removes and disposes all men,
 * and doDispose stops the men controller and the wait areas.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.List;

import app.core.SignalCorrection;
import app.event.Listener;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.NamedActor;
import rs.lib.gl.actor.ZOrderSorter;
import rs.lib.gl.dragonBones.ArmatureFactoryCollection;
import rs.lib.gl.sprite.SpriteTree;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.waitarea.WaitArea;

/**
 * The town's street life: a map of roads (streets across the view, avenues into its depth, their
 * intersections), the places where people appear and leave (gates, entrances), benches, a cafe
 * and wait areas, and the people and vehicles on it. The subclass sets the map and places up in
 * doStart; the people start when the part first attaches. The projector turns depth into screen
 * scale and ground height.
 */
public class StreetLife extends LandscapePart {
	/**
	 * Static switches shared by every street life in the process.
	 */
	public static boolean SPAWN_MEN = true;
	public static boolean SPAWN_CARS = true;

	/**
	 * Must be set before addActor can place actors on the ground or findGroundY is called, and
	 * before door locations are built.
	 */
	public SignalCorrection projector;
	public List<Road> roads = new ArrayList<>();
	public List<Intersection> intersections = new ArrayList<>();
	public final ArrayList<Street> streets = new ArrayList<>();
	public final ArrayList<Avenue> avenues = new ArrayList<>();
	/**
	 * Indices into the array given to initMap, not into streets.
	 */
	public final ArrayList<Integer> manStreetIndices = new ArrayList<>();
	public final ArrayList<Integer> carStreetIndices = new ArrayList<>();
	public final ArrayList<GateLocation> gateLocations = new ArrayList<>();
	public final ArrayList<GateLocation> entranceLocations = new ArrayList<>();
	public final ArrayList<BenchPart> benches = new ArrayList<>();
	public final ArrayList<StreetBenchPart> streetBenches = new ArrayList<>();
	public final ArrayList<WaitArea> waitAreas = new ArrayList<>();
	/**
	 * The depth at which sounds play at their own volume (NaN: no fading with depth).
	 */
	public float identityVolumeZ = Float.NaN;
	public boolean avenueEntranceEnabled = true;
	/**
	 * The side of the road the country drives on: 2 right, 1 left.
	 */
	public int countryTrafficSide = 2;

	protected SpriteTree myActorsSpriteTree;
	protected ArmatureFactoryCollection myArmatureFactoryCollection;
	protected Cafe myCafe;
	private MenController myMenController;
	private MotorbikesController myMotorbikesController;
	private CreatureContext myCreatureContext;

	public StreetLife(String path) {
		super(path);
	}

	/**
	 * Sorts the roads into streets, avenues and the indices of the streets people and cars use.
	 */
	public void initMap(Road[] roads, Intersection[] intersections) {
		// The lists are appended to, never cleared, so a second call would file every road again.
		for (int i = 0; i < roads.length; i++) {
			Road road = roads[i];
			// CarStreet is tested first, so a car street never gets a man street index; it still
			// reaches streets below if it is a Street.
			if (road instanceof CarStreet) {
				carStreetIndices.add(i);
			} else if (road instanceof Street) {
				manStreetIndices.add(i);
			}
			if (road instanceof Street) streets.add((Street) road);
			if (road instanceof Avenue) avenues.add((Avenue) road);
		}
		// With no avenues, entering from an avenue is turned off whatever was set before.
		if (avenues.size() == 0) avenueEntranceEnabled = false;
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		// Only the first attach sets up the people; later re-attaches keep the running men
		// controller.
		if (myMenController != null) return;
		// myArmatureFactoryCollection must already be set by the subclass, as it is handed over
		// here.
		myCreatureContext = new CreatureContext(getView(), myArmatureFactoryCollection);
		myCreatureContext.streetLife = this;
		myMenController = new MenController(this);
		myMenController.start();
		myMotorbikesController = doCreateMotorbikesController();
	}

	@Override
	protected void doDispose() {
		// Null when the part was never attached.
		if (myMenController != null) myMenController.dispose();
		for (WaitArea area : waitAreas) area.dispose();
		super.doDispose();
	}

	protected MotorbikesController doCreateMotorbikesController() {
		return null;
	}

	/**
	 * A person counts among the men until he is removed or disposed.
	 */
	private final Listener<NamedActor> onManDisposed = e -> myMenController.afterRemoved((Man) e.actor);

	/**
	 * Places the actor on the ground at its depth and re-sorts all children by z so nearer actors
	 * draw over farther ones. A Man is also watched for disposal and reported to the men
	 * controller, which exists only after the first attach.
	 */
	public void addActor(Actor actor) {
		if (projector != null) actor.setY(findGroundY(actor.getWorldZ()));
		getContentContainer().addChild(actor);
		ZOrderSorter.sortByZ(getContentContainer());
		if (actor instanceof Man) {
			((Man) actor).onDisposed.add(onManDisposed);
			myMenController.afterAdded((Man) actor);
		}
	}

	public void removeActor(Actor actor) {
		getContentContainer().removeChild(actor);
		if (actor instanceof Man) {
			((Man) actor).onDisposed.remove(onManDisposed);
			myMenController.afterRemoved((Man) actor);
		}
	}

	public boolean isChild(DisplayObject dob) {
		return dob.parent == getContentContainer();
	}

	/**
	 * The screen y of the ground at depth z.
	 */
	public float findGroundY(float z) {
		return projector.solveInverse(z);
	}

	/**
	 * The street that holds depth z, or null.
	 */
	public Road findStreetForZ(float z) {
		// Streets are tried in list order with both bounds inclusive and either bound order, e.g.
		// a street from z 10 to 5 holds z 10; where streets overlap, the first one wins.
		for (Street street : streets) {
			if (z >= Math.min(street.z1, street.z2) && z <= Math.max(street.z1, street.z2)) return street;
		}
		return null;
	}

	public void addGateLocation(GateLocation location) {
		gateLocations.add(location);
	}

	public void addEntranceLocation(GateLocation location) {
		entranceLocations.add(location);
	}

	public void addBench(BenchPart bench) {
		benches.add(bench);
		if (bench instanceof StreetBenchPart) streetBenches.add((StreetBenchPart) bench);
	}

	public boolean haveGates() {
		return gateLocations.size() != 0;
	}

	/**
	 * A random gate, another than the given one when there are more.
	 */
	public GateLocation randomiseGate(GateLocation except) {
		int n = gateLocations.size();
		if (n == 0) return null;
		// With n 3, a draw of index 1 equal to except moves on to index 2, and a draw of index 2
		// equal to except wraps to index 0.
		GateLocation gate = gateLocations.get((int) (Math.random() * n));
		// With a single gate the excepted gate itself comes back.
		if (gate == except && n > 1) gate = gateLocations.get((gateLocations.indexOf(gate) + 1) % n);
		return gate;
	}

	/**
	 * Takes every person off the street: the benches, cafe and wait areas are vacant again.
	 */
	public void clear() {
		DisplayContainer container = getContentContainer();
		// Works on a copy because removeActor changes the container's child list while iterating.
		ArrayList<DisplayObject> children = new ArrayList<>(container.getChildren());
		for (DisplayObject child : children) {
			if (child instanceof Man) {
				// Removing before dispose unsubscribes onManDisposed, so the men controller hears
				// about each man once.
				if (isChild(child)) removeActor((Actor) child);
				// Men no longer in the container are still disposed.
				child.dispose();
			}
		}
	}

	public MenController getMenController() {
		return myMenController;
	}

	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}

	/**
	 * The cars that bring people to the doors; the station has none.
	 */
	public Object getCarsController() {
		return null;
	}

	public Cafe getCafe() {
		return myCafe;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}
}
