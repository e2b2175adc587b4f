/*
 * Links a room to one named display object in the house's content, and remembers whether it was
 * last set lit.
 */
package yo.lib.gl.town.house.window;

import engine.display.DisplayObject;
import yo.lib.gl.town.house.Room;

/**
 * A window of a room: the child of the house's art under its name, lit with its room.
 */
public class SimpleWindow {
	public final Room room;
	private final String name;
	private DisplayObject dob;
	private boolean lit;

	public SimpleWindow(Room room, String name) {
		this.room = room;
		this.name = name;
	}

	/**
	 * The window's art, found once the house's art is there.
	 */
	public DisplayObject getDob() {
		// Looked up by name on demand and cached once found; while the art is missing, each call
		// searches again.
		if (dob == null) dob = room.house.getContainer().getChildByName(name);
		return dob;
	}

	public boolean isLit() {
		return lit;
	}

	public void setLit(boolean value, float[] inner, float[] outer) {
		lit = value;
		// Without art, only the flag changes; the colour is applied on a later setLit, once the
		// art exists.
		if (getDob() != null) dob.setColorTransform(value ? inner : outer);
	}
}
