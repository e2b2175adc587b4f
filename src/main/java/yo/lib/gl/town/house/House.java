/*
 * Holds the rooms of one SimpleHousePart and a RoomFactory bound to this house. Room's constructor
 * adds each new room to rooms, so the list fills as rooms are made. The part's light update passes
 * through here to every room, and isWindow lets the part tell window art from body art.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * The rooms of one house part; a room adds itself when made.
 */
public class House {
	public final SimpleHousePart part;
	final ArrayList<Room> rooms = new ArrayList<>();
	private final RoomFactory roomFactory;

	public House(SimpleHousePart part) {
		this.part = part;
		roomFactory = new RoomFactory(this);
	}

	public RoomFactory getRoomFactory() {
		return roomFactory;
	}

	public DisplayContainer getContainer() {
		return part.getContentContainer();
	}

	boolean isWindow(DisplayObject dob) {
		for (Room room : rooms) {
			for (Object child : room.children) {
				// Compares by identity with each window's art; a window whose art isn't found yet
				// matches no real child.
				if (child instanceof SimpleWindow && ((SimpleWindow) child).getDob() == dob) return true;
			}
		}
		return false;
	}

	void updateLight(float[] inner, float[] outer, boolean dark, float hour) {
		for (Room room : rooms) room.updateLight(inner, outer, dark, hour);
	}
}
