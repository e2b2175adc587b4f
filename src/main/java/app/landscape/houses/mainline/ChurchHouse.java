/*
 * Builds a church house part: the constructor attaches a style-2 garland, and doAddRooms creates
 * two classic attic rooms plus a ground room with a window and a door. The public door field is
 * assigned only in doAddRooms.
 */
package app.landscape.houses.mainline;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ChurchHouse extends SimpleHousePart {
	public Door door;

	public ChurchHouse(String name, float distance) {
		super(name, distance);

		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(310);
		garland.setGlowAlpha(0.6F);
		garland.setStyle(2);
		add(garland);

	}

	@Override
	protected void doAddRooms() {
		Room room;
		RoomFactory factory = myHouse.getRoomFactory();
		factory.atticClassic("w1");

		factory.atticClassic("w2");

		// The ground room is made directly rather than through the factory, because the door and
		// window w3 both become its children.
		room = new Room(myHouse, 1);
		room.addChild(new SimpleWindow(room, "w3"));
		door = new Door(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		// The entry point is given in unscaled art units and multiplied by the vector scale, so at
		// scale 0.5 it becomes (84.5, 522.5).
		door.enterScreenPoint = new Point2(169 * getVectorScale(), 1045 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);

	}

}
