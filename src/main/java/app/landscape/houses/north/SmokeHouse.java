/*
 * A house with a chimney smoke part and five classic living rooms; the door is attached to the
 * room created for w4.
 */
package app.landscape.houses.north;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SmokeHouse extends SimpleHousePart {
	public Door door;

	public SmokeHouse(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 100, 5, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
		factory.livingClassic("w5");
		// Only this room is kept, as the door's room; it is created after w5.
		Room room = factory.livingClassic("w4");

		door = new Door(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		// At scale 1 the entry point is (57, 1100).
		door.enterScreenPoint = new Point2(57 * getVectorScale(), 1100 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
