/*
 * A house with two classic attic rooms, where w1 also carries window w2. It has four classic
 * living rooms, where w4 and w6 each get a second window. A separate ground room holds only the
 * door.
 */
package app.landscape.houses.north;

import engine.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ClassicHouse extends SimpleHousePart {

	public Door door;

	public ClassicHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		Room room;
		RoomFactory factory = myHouse.getRoomFactory();

		room = factory.atticClassic("w1");
		room.addChild(new SimpleWindow(room, "w2"));
		factory.atticClassic("w3");

		// windowClassic gets the room that livingClassic returns, so w5 joins w4's room and w7
		// joins w6's.
		factory.windowClassic(factory.livingClassic("w4"), "w5");
		factory.windowClassic(factory.livingClassic("w6"), "w7");
		factory.livingClassic("w8");
		factory.livingClassic("w9");

		room = new Room(myHouse, 1);
		door = new Door(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// At scale 0.5 the entry point becomes (551.5, 551.5).
		door.enterScreenPoint = new Point2(1103 * getVectorScale(), 1103 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);

	}

}
