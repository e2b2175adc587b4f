/*
 * Decides from the room's schedule and occupancy whether its windows glow. updateLight works out
 * the lit state once and passes it to each SimpleWindow child, skipping children of other kinds.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * A room of a house with its windows and doors. Its light is on in the dark between wakeTime and
 * sleepTime (local hours; a sleep time before the wake time is after midnight); an empty room
 * stays dark.
 */
public class Room {
	public static final int TYPE_LIVING = 1;
	public static final int TYPE_PUBLIC = 2;
	public final House house;
	public final int type;
	public float wakeTime = 7;
	public float sleepTime = 23;
	public boolean empty;
	final ArrayList<Object> children = new ArrayList<>();

	public Room(House house, int type) {
		this.house = house;
		this.type = type;
		// Registering here is what makes House.updateLight and isWindow see this room.
		house.rooms.add(this);
	}

	public void addChild(Object child) {
		children.add(child);
	}

	/**
	 * Lit only in the dark and only when the room isn't empty; if the wake and sleep times are
	 * equal, no hour is lit.
	 */
	public boolean isLit(boolean dark, float hour) {
		if (empty || !dark) return false;
		// Handles a schedule that wraps past midnight. Example: with wake 7 and sleep 0.5, hour 23
		// is lit (23 >= 7), but hour 3 is not (3 >= 7 and 3 < 0.5 are both false).
		if (sleepTime < wakeTime) return hour >= wakeTime || hour < sleepTime;
		return hour >= wakeTime && hour < sleepTime;
	}

	void updateLight(float[] inner, float[] outer, boolean dark, float hour) {
		boolean lit = isLit(dark, hour);
		for (Object child : children) {
			if (child instanceof SimpleWindow) ((SimpleWindow) child).setLit(lit, inner, outer);
		}
	}
}
