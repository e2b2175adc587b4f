/*
 * Creates rooms on its house and attaches to each one a SimpleWindow named after art in the
 * house's content. The wake and sleep times are drawn at random per room, so lights switch on and
 * off at different times across a town.
 */
package yo.lib.gl.town.house;

import app.core.Range;
import rs.lib.util.RandomUtils;
import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * Makes the rooms of a house, each with its first window: living rooms wake between 6 and 8 and
 * sleep between 22 and half past midnight, attics go to sleep an hour earlier, an empty room
 * never lights.
 */
public class RoomFactory {
	private final House house;

	public RoomFactory(House house) {
		this.house = house;
	}

	public Room livingClassic(String windowName) {
		Room room = new Room(house, Room.TYPE_LIVING);
		room.wakeTime = RandomUtils.randomFloatInRange(new Range(6f, 8));
		// The % 24 wraps late picks past midnight: 24.3 becomes 0.3, which Room.isLit reads as a
		// sleep time after midnight.
		room.sleepTime = RandomUtils.randomFloatInRange(new Range(22f, 24.5f)) % 24;
		windowClassic(room, windowName);
		return room;
	}

	public Room atticClassic(String windowName) {
		Room room = livingClassic(windowName);
		// Replaces the living room's sleep time with a pick from 21 to 23, which never wraps; the
		// wake time drawn by livingClassic is kept.
		room.sleepTime = RandomUtils.randomFloatInRange(new Range(21f, 23));
		return room;
	}

	public Room livingEmpty(String windowName) {
		Room room = new Room(house, Room.TYPE_LIVING);
		// No random times are drawn; the empty flag alone keeps the window unlit.
		room.empty = true;
		windowClassic(room, windowName);
		return room;
	}

	public SimpleWindow windowClassic(Room room, String windowName) {
		SimpleWindow window = new SimpleWindow(room, windowName);
		room.addChild(window);
		return window;
	}
}
