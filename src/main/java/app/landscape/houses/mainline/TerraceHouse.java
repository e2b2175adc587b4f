/*
 * A terrace house with eight classic living rooms, w1 to w8. The last room also gets window w9 and
 * an interactive door, which is kept in the public door field.
 */
package app.landscape.houses.mainline;

import engine.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class TerraceHouse extends SimpleHousePart {

	public Door door;

	public TerraceHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		Room room;
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
		factory.livingClassic("w4");
		factory.livingClassic("w5");
		factory.livingClassic("w6");
		factory.livingClassic("w7");
		// Only w8's room is kept, because the extra window and the door both go on it.
		room = factory.livingClassic("w8");

		factory.windowClassic(room, "w9");

		door = new Door(room);
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		// At scale 1 the entry point is (1025, 1049), with a radius of 4.
		door.enterScreenPoint = new Point2(1025 * getVectorScale(), 1049 * getVectorScale());
		door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);

	}

}
