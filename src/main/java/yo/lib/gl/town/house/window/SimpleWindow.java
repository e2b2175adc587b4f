package yo.lib.gl.town.house.window;

import engine.display.DisplayObject;
import yo.lib.gl.town.house.Room;

/**
 * A window of a room: the child of the house's art under its name, lit with its room.
 */
public class SimpleWindow {
	public final Room room;
	public final DisplayObject dob;
	private boolean lit;

	public SimpleWindow(Room room, String name) {
		this.room = room;
		dob = room.house.getContainer().getChildByName(name);
	}

	public boolean isLit() {
		return lit;
	}

	public void setLit(boolean value, float[] inner, float[] outer) {
		lit = value;
		if (dob != null) dob.setColorTransform(value ? inner : outer);
	}
}
