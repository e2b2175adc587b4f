/*
 * A northern house that adds a chimney smoke part and a style-1 garland at construction. Its rooms
 * are two empty living rooms, two classic ones and a classic attic, and the door goes on the w4
 * room. A static basket object is added to the part after the rooms.
 */
package app.landscape.houses.north;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class BasketHouse extends SimpleHousePart {
	public Door door;

	public BasketHouse(String name, float distance) {
		super(name, distance);

		// The smoke part is placed by the two given offsets and this house's own distance.
		Landscape.addHouseSmokePart(this, 15, 17, distance);

		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245);
		// These are the same garland timing values that CafeHouse and GarlandSmokeHouse set.
		garland.period = 2000;
		garland.offPhase = 0.1F;
		garland.frameFraction = 0.5F;
		garland.setStyle(1);
		add(garland);
	}

	@Override
	protected void doAddRooms() {
		Room room;
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingEmpty("w1");
		factory.livingEmpty("w2");
		factory.livingClassic("w3");

		room = factory.livingClassic("w4");
		door = new Door(room);
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(897 * getVectorScale(), 1105 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);

		factory.atticClassic("w5");

		// The basket is added each time doAddRooms runs, at the north block's distance of 245.
		add(new StaticObjectPart("basket", 245));
	}
}
