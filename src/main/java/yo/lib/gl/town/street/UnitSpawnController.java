/*
 * Times spawns on a ticker for a pool of units whose size the owner reports. The owner sets the
 * average life and expected count, then reports the live count through setUnitCount, which arms a
 * spawn if none is pending. When the due time passes, onSpawn fires once and the timer disarms.
 * Only another setUnitCount or schedule arms it again. dispose unsubscribes from the ticker.
 */
package yo.lib.gl.town.street;

import app.event.Event;
import app.event.Listener;
import app.signal.Signal;
import rs.lib.time.Ticker;

/**
 * Spawns units over the ticker's time toward an expected count: while there are fewer units than
 * expected, the next spawn comes after the average unit life shared among the expected units
 * (half to one and a half of it, at random).
 */
public class UnitSpawnController {
	public final Signal<Event> onSpawn = new Signal<>();
	private Ticker myTicker;
	private long myAverageUnitLife = 20000;
	private int myExpectedUnitCount;
	private int myUnitCount;
	/**
	 * -1 means no spawn is pending.
	 */
	private long myNextSpawnTime = -1;

	private final Listener<Event> onTick = e -> {
		if (myNextSpawnTime == -1 || myTicker.getTime() < myNextSpawnTime) return;
		// Disarms before dispatching, so a listener that reports the new count through
		// setUnitCount schedules the next spawn.
		myNextSpawnTime = -1;
		onSpawn.dispatch(new Event("spawn"));
	};

	public UnitSpawnController(Ticker ticker) {
		myTicker = ticker;
		ticker.onTick.add(onTick);
	}

	public void setAverageUnitLife(long ms) {
		myAverageUnitLife = ms;
	}

	public void setExpectedUnitCount(int n) {
		// Does not reschedule; it takes effect at the next setUnitCount or schedule.
		myExpectedUnitCount = n;
	}

	public int getExpectedUnitCount() {
		return myExpectedUnitCount;
	}

	public void setUnitCount(int n) {
		myUnitCount = n;
		// A spawn already pending is not pushed back by a new count.
		if (myNextSpawnTime == -1) schedule();
	}

	public void schedule() {
		// At or above the expected count nothing is pending, which also keeps an expected count of
		// 0 from being divided by.
		if (myUnitCount >= myExpectedUnitCount) {
			myNextSpawnTime = -1;
			return;
		}
		double interval = (double) myAverageUnitLife / myExpectedUnitCount;
		// E.g. average life 20000 and 4 expected units give an interval of 5000, so the spawn
		// comes 2500 to 7500 later.
		myNextSpawnTime = myTicker.getTime() + (long) (interval * (0.5 + Math.random()));
	}

	public void dispose() {
		myTicker.onTick.remove(onTick);
	}
}
