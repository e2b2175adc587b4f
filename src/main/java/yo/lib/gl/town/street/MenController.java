/*
 * Keeps the street populated with walking, sitting and waiting men, with more of them at busier
 * hours of the day. start() fills benches, the cafe, wait areas and the streets up to an expected
 * head count. It then lets UnitSpawnController fire onSpawn at intervals, and each firing spawns
 * one man and schedules the next. Each spawn picks a man type from the hour, the weather and
 * special days, then a start point and a finish point, and runs a ManRouteScript along the route
 * that myRouter builds. afterAdded/afterRemoved keep myMen in step so the spawn controller knows
 * the live count, and dispose() undoes the subscriptions made in start().
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.List;

import rs.lib.time.Ticker;
import rs.lib.util.RandomUtils;

import app.signal.DataEvent;
import app.core.AppConfig;
import app.core.KeyPoint;
import app.core.PointInterpolator;
import app.core.script.Script;
import app.event.Event;
import app.event.Listener;
import support.core.DebugFlags;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.bench.ManBenchScript;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.man.CarRideToDoorScript;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManHeartsController;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManStreetRouter;
import yo.lib.gl.town.waitarea.ManWaitAreaScript;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.gl.town.waitarea.WaitAreaLocation;
import yo.lib.model.location.moment.MomentModelDelta;
import rs.lib.gl.actor.NamedActor;

public class MenController {
	private ManStreetRouter myRouter;
	private ClassicManFactory myFactory;
	private StreetLife myHost;
	private Ticker myTicker;
	private UnitSpawnController mySpawnController;
	private MorozClausController myMorozClausController;
	/**
	 * Maps the local hour (0 to 23) to an activity factor between about 0.08 and 1, which scales
	 * the expected head count, bench filling and wait-area filling.
	 */
	private static final PointInterpolator ourDensityInterpolator;
	static {
		ourDensityInterpolator = new PointInterpolator(new KeyPoint[] {
				new KeyPoint(0, 0.083333336f), 
				new KeyPoint(7, 0.33333334f),
				new KeyPoint(8, 1f),
				new KeyPoint(9, 1f),
				// full activity from 8am to 7pm
				new KeyPoint(18, 1f),
				new KeyPoint(19, 1f),
				new KeyPoint(21, 0.75f),
				new KeyPoint(22, 0.41666666f),
				new KeyPoint(23, 0.16666667f)
			});		
	}
	
	/**
	 * Each time the moment changes, the expected count is worked out again and the next spawn is
	 * rescheduled.
	 */
	private final Listener<Event> onStageModelChange = (e) -> {
		DataEvent d = (DataEvent)e;
		YoStageModelDelta delta = (YoStageModelDelta)d.data;
		MomentModelDelta timeDelta = delta.momentModelDelta;
		if (timeDelta == null) return;
		if (timeDelta.moment) {
			scheduleSpawn();
		}
	};

	private Listener<Event> onGarlandsVisibleChange = (event) -> {
		updateMorozClausControllerEnabled();
	};

	
	/**
	 * 20 * 1000 = 20000, handed to the spawn controller as the average unit life on every
	 * scheduleSpawn().
	 */
	private static final long AVERAGE_MAN_LIFE = (long)(20 * 1000);
	
	public MenController(StreetLife host) {
		this.myHost = host;
		
		myRouter = new ManStreetRouter(this.myHost);
		
		myFactory = new ClassicManFactory(this.myHost.getCreatureContext());
		// The spawn controller and the cafe timing share the stage model's ticker, so
		// myCafeEntranceTime and ticker times are on the same clock.
		myTicker = this.myHost.getStageModel().ticker;
		mySpawnController = new UnitSpawnController(myTicker);
	}
	
	private Man createChairMan() {
		// Type 6 is the sitting type here: the same setup is used for bench sitters, and
		// randomiseRouteFinish sends only type 6 men to benches.
		Man man = myFactory.createForType(6);
		man.requireSit = true;
		man.randomHeight = false;
		man.randomise();
		return man;
	}
	
	private void enterToCafe() {
		Cafe cafe = myHost.getCafe();
		// No one enters a closed cafe or goes there in bad weather.
		if (cafe == null || !cafe.isOpen() || !cafe.isGoodWeather())
			return;
		CafeChairLocation chairLocation = cafe.randomiseChair(true);
		if (chairLocation == null) return;

		Man man = createChairMan();

		// The route starts at a road entrance and ends at the chosen chair, so the man is seen
		// walking in from the edge of the scene.
		StreetLocation r0 = myHost.getMenController().randomiseRoadEntrance(man);
		ArrayList<StreetLocation> route = myHost.getMenController().myRouter.buildRoute(r0, chairLocation);
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
	}
	
	private float findCurrentDensity() {
		float hour = myHost.getStageModel().moment.getLocalRealHour();
		float density = (Float) ourDensityInterpolator.get(hour);
		return density;
	}
	
	/**
	 * Example at 21:00 (factor 0.75): 12 * 0.75 = 9, which doubles to 18 on notable date 3 and
	 * becomes 20 while garlands show. With spawning off or no temperature reported, the count is
	 * 0.
	 */
	private int findExpectedCount() {
		
		YoStageModel stage = myHost.getStageModel();
		if (!StreetLife.SPAWN_MEN || !stage.getWeather().temperature.isProvided())
			return 0;
		
		float density = findCurrentDensity();
		int expected = (int)(12 * density);
		if (stage.getDay().isNotableDate(3))
			expected *= 2;
		boolean togg = stage.newYearMonitor.toShowGarlands();
		if (togg) {
			expected += 2;
		}
		return expected;
	}

	/**
	 * Keeps the spawn controller's unit count equal to the number of men currently tracked.
	 */
	private void onCountChange() {
		mySpawnController.setUnitCount(myMen.size());
	}
	
	private void saturateCafe() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null || !cafe.isOpen() || !cafe.isGoodWeather()) return;
		
		float density = cafe.findCurrentExpectedDensity();
		
		float count = density * cafe.getChairCount();
		// Adds ±0.75 of noise and +0.5 for rounding. Example: density 0.5 and 8 chairs gives count
		// 4, noise gives 3.25..4.75, and +0.5 gives 3.75..5.25, so n ends up 3, 4 or 5.
		float fp0 = RandomUtils.randomFloat(count - 0.75f, count + 0.75f);
		fp0 = fp0 + 0.5f;
		if (fp0 < 0) fp0 = 0;
		count = (int)Math.min(cafe.getChairCount(), fp0);
		int n = (int)(Math.floor(count));
		
		// At most three men are seated: one chair pair and then a single chair. n drops by 2 even
		// if no pair is free.
		if (n >= 2) {
			CafeChairLocation[] a = cafe.getChairPair();
			if (a != null) {
				spawnManInChair(a[0]);
				spawnManInChair(a[1]);
			}
			n -= 2;
		}
		if (n != 0) {
			CafeChairLocation chairLocation = cafe.randomiseChair(true);
			if (chairLocation != null) spawnManInChair(chairLocation);
		}
	}

	/**
	 * Ticker time after which the next entrance spawn goes to the cafe. The starting value of -1
	 * lets the first check pass for any non-negative ticker time.
	 */
	private float myCafeEntranceTime = -1;
	
	private void scheduleEnterToCafe() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null) return;
		
		float density = cafe.findCurrentExpectedDensity();

		// The gap is stayRange / (density * chairs). Example: density 0.5, a stay value of 60 and
		// 6 chairs give 1/0.5 * 60/6 = 20 ticker units until the next cafe visit.
		float stay = 1f / density * cafe.stayRange.randomValue() / cafe.getChairCount();
		float time = myTicker.getTime();
		
		float t = time + stay;
		myCafeEntranceTime = t;
	}

	private void scheduleSpawn() {
		int n = findExpectedCount();
		// The life and count must be set before schedule() so the next interval is worked out from
		// current values.
		mySpawnController.setAverageUnitLife(AVERAGE_MAN_LIFE);
		mySpawnController.setExpectedUnitCount(n);
		mySpawnController.schedule();
	}
	
	private void updateMorozClausControllerEnabled() {
		boolean toShow = myHost.getStageModel().newYearMonitor.toShowGarlands();
		// The controller is created only the first time garlands show. After that it is only
		// switched on or off.
		if (toShow && myMorozClausController == null) {
			myMorozClausController = new MorozClausController(this);
		}
		if (myMorozClausController != null) {
			myMorozClausController.setEnabled(toShow);
		}
	}
	
	public void afterAdded(Man m) {
		myMen.add(m);
		onCountChange();
	}


	/**
	 * A man that is not tracked only logs a warning, and the count stays unchanged.
	 */
	public void afterRemoved(Man m) {
		int index = myMen.indexOf(m);
		if (index == -1) {
			AppConfig.logWarning("Man.dispose(), man not found in StreetLife.men");
			return;
		}
		myMen.remove(index);
		onCountChange();
	}

	public Man createRandomMan() {
		Man man = myFactory.createAnyone();
		man.randomise();
		// Only men made here get the exit handler, which detaches and disposes them when they
		// leave.
		man.onExit.add(onManExit);
		return man;
	}
	
	

	public void dispose() {
		if (myRouter == null) return;
		YoStageModel stage = myHost.getStageModel();
		// Removes the listeners added in start(). The listener fields are final or fixed
		// references, so removal matches the added instances.
		stage.onChange.remove(onStageModelChange);
		stage.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		
		myFactory.dispose();
		myFactory = null;
		
		mySpawnController.onSpawn.remove(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;
		
		if (myMorozClausController != null) {
			myMorozClausController.dispose();
			myMorozClausController = null;
		}
	}

	public ClassicManFactory getFactory() {
		return myFactory;
	}
	
	public MorozClausController getMorozClausController() {
		return myMorozClausController;
	}

	public ManStreetRouter getRouter() {
		return myRouter;
	}

	public UnitSpawnController getSpawnController() {
		return mySpawnController;
	}

	public StreetLife getStreetLife() {
		return myHost;
	}
	
	/**
	 * Builds a randomised man of the given type without attaching the exit handler.
	 */
	public Man randomise(int type) {
		Man man = myFactory.createForType(type);
		boolean debug = DebugFlags.analyticsEnabled;
		man.randomise();
		return man;
	}

	public StreetLocation randomiseAvenueEntrance() {
		return randomiseAvenueEntrance(null);
	}

	public StreetLocation randomiseAvenueLocation(Avenue road) {
		return randomiseAvenueLocation(road, 0);
	}

	/**
	 * Profile-projection men always start on a street. Otherwise, with avenue entrances enabled,
	 * 70% start at a street entrance and 30% at an avenue entrance, falling back to a street when
	 * no avenue entrance is returned.
	 */
	public StreetLocation randomiseRoadEntrance(Man man) {
		StreetLocation r = null;
		if (man.profileProjection) {
			return randomiseStreetLocation(null);
		}
		float r0 = (float)Math.random();
		float v = 1;
		if (!myHost.avenueEntranceEnabled) {
			v = 1;
		} else {
			v = 0.7f;
		}
		// Math.random() is below 1, so one of the two branches always runs.
		if (r0 < v) {
			r = randomiseStreetEntrance();
		} else if (r0 < 1) {
			r = randomiseAvenueEntrance();
			if (r == null) {
				r = randomiseStreetEntrance();
			}
		}
		return r;
	}

	public ArrayList<StreetLocation> randomiseRoute(StreetLocation r0, StreetLocation r1) {
		return myRouter.buildRoute(r0, r1);
	}

	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start) {
		return randomiseRouteFinish(man, start, false);
	}

	public StreetLocation randomiseSpawnLocation(Man man) {
		StreetLocation result = null;
		if (man.profileProjection) {
			result = randomiseStreetLocation(null);
			return result;
		}
		
		float density = (float)Math.random();
		
		// Half of spawns start on a street. The others start on an avenue, unless there are no
		// avenues, which forces the street case.
		if (density < 0.5 || man.profileProjection || myHost.avenues.size() == 0) {
			result = randomiseStreetLocation(null);
		} else if (density < 1) {
			result = randomiseAvenueLocation(null);
		}
		return result;
	}

	public Street randomiseStreet() {
		List<Integer> indices = myHost.manStreetIndices;
		// Picks uniformly among the streets listed in manStreetIndices. The list must not be
		// empty, or the get call fails.
		int index = indices.get((int)(Math.random() * myHost.manStreetIndices.size()));
		
		Street result = myHost.streets.get(index);
		return result;
	}

	public StreetLocation randomiseStreetEntrance() {
		return randomiseStreetEntrance(null);
	}

	public StreetLocation randomiseStreetLocation(Street road) {
		if (road == null)
			road = randomiseStreet();
		StreetLocation l = new StreetLocation();
		l.road = road;
		l.x = road.randomiseX();
		l.z = road.randomiseZ();
		// Direction is 1 or 2, each with probability one half.
		l.direction = (Math.random() < 0.5 ? 1 : 2);
		return l;
	}

	public void saturate() {
		saturate(-1);
	}
	
	/**
	 * Each seat on a bench in good condition is filled with chance seatSaturateMaxChance *
	 * density, so fewer people sit at night.
	 */
	public void saturateBenches() {
		float density = findCurrentDensity();
		ArrayList<BenchPart> list = getStreetLife().benches;
		int len = list.size();
		for (int i = 0; i < len; i++) {
			BenchPart part = list.get(i);
			if (!part.isGoodCondition()) continue;
			int n = part.getSeatCount();
			for (int i2 = 0; i2 < n; i2++) {
				float chance = part.seatSaturateMaxChance * density;
				if (Math.random() > chance) continue;
				Man man = myFactory.createForType(6);
				man.requireSit = true;
				man.randomHeight = false;
				man.randomise();
				// The man is added to the scene before a seat is reserved. The continue statements
				// below skip only the sitting script.
				getStreetLife().addActor(man);
				if (!part.haveVacantSeat()) continue;
				BenchSeat seat = part.reserveSeatForIndex(man, i2);
				if (seat == null) continue;
				// startSitting places the man directly on the seat rather than walking him to it.
				ManBenchScript script = new ManBenchScript(part, seat);
				script.startSitting = true;
				man.runScript(script);
			}
		}
	}
	
	public void saturateWaitAreas() {
		ArrayList<WaitArea> areas = myHost.waitAreas;
		int n = areas.size();
		for (int i = 0; i < n; i++) {
			WaitArea waitArea = areas.get(i);
			// The count is 1 + density * maxSaturation, and subtracting a random value in [0,1)
			// rounds it randomly. Example: maxSaturation 3 and density 0.5 give 2.5, so n2 is 2
			// half the time and 1 otherwise.
			float density = findCurrentDensity();
			float count = 1 + density * waitArea.maxSaturation;
			int n2 = (int)(count - Math.random());
			for (int i2 = 0; i2 < n2; i2++) {
				WaitAreaLocation loc = waitArea.randomizeSpawnLocation();
				Man man = createRandomMan();
				man.selectStreetLocation(loc);
				man.runScript(new ManWaitAreaScript(waitArea, man));
			}
		}
	}
	
	public void spawn(boolean fromEntrance) {
		// An entrance spawn becomes a cafe visit once the scheduled time has passed. The next
		// visit is scheduled at once, so visits come at the rate set by scheduleEnterToCafe.
		if (fromEntrance && myHost.getCafe() != null && myCafeEntranceTime < myTicker.getTime()) {
			enterToCafe();
			scheduleEnterToCafe();
			return;
		}
		// In 10% of entrance spawns the man arrives by car, but only when cars, a cars controller
		// and gates all exist.
		if (fromEntrance && Math.random() < 0.1) {
			if (StreetLife.SPAWN_CARS && myHost.getCarsController() != null && myHost.haveGates()) {
				spawnManWithCarRide();
				return;
			}
		}
		StreetLocation r0 = null;
		boolean justExit = true;
		YoStageModel stage = myHost.getStageModel();
		float hour = stage.moment.getLocalRealHour();
		float f = stage.getWeather().feelsLikeTemperature.safeValue;
		// Night is before 7:00, after 21:00, or a feels-like temperature below -30. A NaN
		// temperature is ignored so it cannot force night.
		boolean night = hour < 7 || hour > 21 || (!Float.isNaN(f) && f < -30);
		boolean sit = false;
		int type = 4;
		// Type and exit choice by time: night gives type 3, and 8:00 to 9:00 gives type 1 half the
		// time. Other hours give type 1, or a sitter (type 6) half the time between 14:00 and
		// 16:00. Only the remaining 8:00 to 9:00 case keeps type 4 with justExit.
		if (night) {
			type = 3;
			justExit = false;
		} else if (hour > 8 && hour < 9) {
			if (Math.random() >= 0.5) {
				type = 1;
				justExit = false;
			}
		} else {
			if (hour > 14 && hour < 16 && Math.random() < 0.5) {
				sit = true;
				type = 6;
			} else {
				type = 1;
			}
			justExit = false;
		}
		if (stage.getDay().isNotableDate(3)) {
			if (Math.random() < 0.2)
				type = 5;
		}
		// This check runs after the notable-date check, so either one alone can switch the type to
		// 5.
		if (stage.newYearMonitor.toShowGarlands()) {
			if (Math.random() < 0.1)
				type = 5;
		}
		Man man = myFactory.createForType(type);
		man.randomise();

		// A quarter of standing entrance spawns come out of a random gate. A busy gate falls
		// through to a normal route.
		if (fromEntrance && !sit && Math.random() < 0.25) {
			List<GateLocation> entranceLocations = myHost.entranceLocations;
			GateLocation l = entranceLocations.get((int)(entranceLocations.size() * (Math.random())));
			if (!l.isBusy()) {
				l.spawn(man);
				return;
			}
		}

		if (fromEntrance) {
			r0 = randomiseRoadEntrance(man);
		} else {
			r0 = randomiseSpawnLocation(man);
		}
		
		// justExit is passed as fromGate, which removes gates from the possible finishes.
		StreetLocation r1 = randomiseRouteFinish(man, r0, justExit);

		ArrayList<StreetLocation> route = myRouter.buildRoute(r0, r1);
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
		
		// On notable date 2, half of the spawned men get a hearts controller.
		if (stage.getDay().isNotableDate(2)) {
			if (Math.random() < 0.5) {
				ManHeartsController manHeartsController = new ManHeartsController(man);
				man.setHeartsController(manHeartsController);
				manHeartsController.start();
			}
		}
	}
	
	public void spawnManInChair(CafeChairLocation chair) {
		Man man = createChairMan();
		man.selectStreetLocation(chair);
	}

	public void spawnManWithCarRide() {
	
		Man man = randomise(1);
		
		ArrayList<GateLocation> list = myHost.gateLocations;
		// Only gate locations that are StreetDoorLocation instances can receive a car ride.
		// Otherwise the spawn is dropped.
		StreetLocation l = list.get((int)(list.size() * Math.random()));
		if (!(l instanceof StreetDoorLocation)) {
			return;
		}
		StreetDoorLocation sl = (StreetDoorLocation)l;
		
		int direction = (Math.random() < 0.5 ? 1 : 2);
		
		Script script = new CarRideToDoorScript(man, sl, direction);
		
		script.setPlay(true);
		// The script runs on the stage ticker and starts right away.
		script.setTicker(myHost.getStageModel().ticker);
		script.start();

	}
	
	public void start() {
		// The onSpawn listener is added before scheduleSpawn(), so the first scheduled spawn has a
		// receiver.
		mySpawnController.onSpawn.add(onSpawn);
		saturate();
		scheduleSpawn();
		scheduleEnterToCafe();
		updateMorozClausControllerEnabled();
		
		YoStageModel stage = myHost.getStageModel();
		stage.onChange.add(onStageModelChange);
		stage.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}
	
	public StreetLocation randomiseAvenueEntrance(Avenue road) {
		// Returns null when avenue entrances are disabled. Callers such as randomiseRoadEntrance
		// then fall back to a street.
		if (!myHost.avenueEntranceEnabled)
			return null;
		if (road == null) {
			road = myHost.avenues.get((int)(Math.random() * myHost.avenues.size()));
		}
		StreetLocation l = new StreetLocation();
		l.road = road;
		// Avenue entrances are always at the z2 end, with anchor 2 and direction 3, and x comes
		// from the avenue's shape at that z.
		l.anchor = 2;
		l.direction = 3;
		l.z = road.z2;
		l.x = road.getXForZ(l.z, 3);
		return l;
	
	}
	
	public StreetLocation randomiseAvenueLocation(Avenue road, int direction) {
		if (road == null) {
			road = myHost.avenues.get((int)(Math.random() * myHost.avenues.size()));
		}
		StreetLocation l = new StreetLocation();
		l.road = road;
		float zRatio = (float)Math.random();
		// z is chosen uniformly between z2 and z1. If a street crosses that z, the point is moved
		// 1 unit inside that street's z1 or z2 edge.
		float z = l.z = road.z2 + (road.z1 - road.z2) * zRatio;
		Road r = myHost.findStreetForZ(z);
		if (r != null) {
			l.z = Math.random() < 0.5 ? r.z1 + 1 : r.z2 - 1;
		}
		
		// With direction 0 (the default overload), x and direction are not set here.
		if (direction != 0) {
			l.direction = direction;
			l.x = road.getXForZ(l.z, direction);
		}
		return l;
	
	}
	
	public StreetLocation randomiseRouteFinish(Man man, StreetLocation start, boolean fromGate) {
		StreetLocation r1 = null;
		// Profile-projection men can only finish on a street, at the opposite end from where they
		// started, or at a random end if start.anchor is -1.
		if (man.profileProjection && !(start.road instanceof Street)) {
			throw new RuntimeException("start.road is not Street for profileProjection");
		}
		if (man.profileProjection) {
			int anchor = start.anchor;
			if (anchor == -1) {
				anchor = Math.random() < 0.5 ? 1 : 2;
			} else if (anchor != 1) {
				anchor = 1;
			} else {
				anchor = 2;
			}
			if (!(start.road instanceof Street)) {
				AppConfig.logWarning("road is not Street");
			}
			r1 = randomiseStreetEntrance((Street)start.road, anchor);
			return r1;
		}
		ArrayList<WaitArea> waitAreas = myHost.waitAreas;
		// Each wait area adds 20% to the chance of heading to one, so five or more areas always
		// win.
		if (Math.random() < waitAreas.size() * 0.2) {
			WaitArea waitArea = waitAreas.get(RandomUtils.randomInt(0, waitAreas.size() - 1));
			return waitArea.randomizeEntranceLocation();
		}
		
		if (ClassicManFactory.isOfType(man, 6)) {
			ArrayList<StreetBenchPart> streetBenches = myHost.streetBenches;
			if (Math.random() < streetBenches.size() * 0.2) {
				StreetBenchPart bench = streetBenches.get(RandomUtils.randomInt(0, streetBenches.size() - 1));
				BenchLocation bl = bench.randomizeEntranceLocation(man);
				// A man goes to another bench than the one he comes from.
				if (bl != null && !(start instanceof BenchLocation && ((BenchLocation)start).seat.bench == bl.seat.bench)) {
					return bl;
				}
				if (bl != null) bench.releaseSeat(bl.seat);
			}
			
		}
		
		// Default split: street below 0.5, avenue below 0.75, gate otherwise. With fromGate or no
		// gates: 70% street and 30% avenue. With avenues disabled, the avenue share moves to
		// streets, for example 75% street and 25% gate.
		float v = 0.5f;
		float v2 = 0.75f;
		if (fromGate || !myHost.haveGates()) {
			v = 0.7f;
			v2 = 1;
		}
		if (!myHost.avenueEntranceEnabled || man.profileProjection) {
			v = v2;
		}
		
		float r0 = (float)Math.random();
		
		if (r0 < v) {
			List<Integer> a = myHost.manStreetIndices;
			int index = a.get((int)(Math.random() * myHost.manStreetIndices.size()));
			Street street = (Street)myHost.roads.get(index);
			int anchor = Math.random() < 0.5 ? 1 : 2;
			// A man never finishes at the same street end he started from, because the anchor is
			// flipped.
			if (start != null && start.road == street && start.anchor == anchor) {
				if (start.anchor != 1) {
					anchor = 1;
				} else {
					anchor = 2;
				}
			}
			r1 = randomiseStreetEntrance(street, anchor);
		} else if (r0 < v2) {
			int avenueIndex = (int)(Math.random() * myHost.avenues.size());
			Road road = myHost.avenues.get(avenueIndex);
			// The same avenue is skipped by taking the next index, wrapping to 0.
			if (start != null && start.road == road) {
				avenueIndex = (avenueIndex + 1) % myHost.avenues.size();
				road = myHost.avenues.get(avenueIndex);
			}
			r1 = randomiseAvenueEntrance((Avenue)road);
		} else if (r0 < 1) {
			GateLocation g = null;
			if (start instanceof GateLocation) {
				g = (GateLocation)start;
			}
			// A gate start is passed to randomiseGate.
			r1 = myHost.randomiseGate(g);
		}
		return r1;
	}
	
	public StreetLocation randomiseStreetEntrance(Street road) {
		return randomiseStreetEntrance(road, -1);
	}
	
	/**
	 * Each firing spawns one man from an entrance and schedules the next, which keeps the spawn
	 * cycle going.
	 */
	private final Listener<Event> onSpawn = (event) -> {
		spawn(true);
		scheduleSpawn();
	};
	
	private Listener<Event> onManExit = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			Man man = (Man)((NamedActor)event).actor;
			man.onExit.remove(onManExit);
			// The man is removed from the scene only if still attached, and he is disposed in
			// either case.
			if (myHost.isChild(man)) {
				myHost.removeActor(man);
			}
			man.dispose();
		}
		
	};
	private ArrayList<Man> myMen = new ArrayList<Man>();
	
	/**
	 * -1 means the expected count is computed from the hour. Only the shortfall against myMen is
	 * spawned, so a negative difference spawns no one.
	 */
	public void saturate(int expectedCount) {
		if (!StreetLife.SPAWN_MEN) return;
		if (!myHost.getStageModel().getWeather().temperature.isProvided())
			return;

		saturateBenches();
		saturateCafe();
		saturateWaitAreas();
		
		int n = (expectedCount == -1) ? findExpectedCount() : expectedCount;
		n -= myMen.size();
		for (int i = 0; i < n; i++) {
			spawn(false);
		}
	}
	
	public StreetLocation randomiseStreetEntrance(Street road, int anchor) {
		if (road == null)
			road = randomiseStreet();

		StreetLocation l = new StreetLocation();
		
		l.road = road;

		// Anchor 1 places the man at x1 walking in direction 2, and any other anchor places him at
		// x2 walking in direction 1, so each man enters heading into the street.
		if (anchor == -1) {
			anchor = Math.random() < 0.5 ? 1 : 2;
		}
		l.anchor = anchor;
		if (anchor == 1) {
			l.x = road.x1;
			l.direction = 2;
		}
		else {
			l.x = road.x2;
			l.direction = 1;
		}
		float zRatio = (float)Math.random();
		// z is chosen uniformly between z2 and z1 across the street's width.
		l.z = road.z2 + (road.z1 - road.z2) * (1 - zRatio);
		return l;
	}

}
