/*
 * A house with chimney smoke and a style-1 garland. Its rooms are two classic attics, where w1
 * also carries window w2, and five classic living rooms. Of those, w6 and w8 get extra windows w7
 * and w9, and the last, w10, holds the door.
 */
package app.landscape.houses.north;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class GarlandSmokeHouse extends SimpleHousePart {
	public Door door;

	public GarlandSmokeHouse(String name, float distance) {
		super(name, distance);

		// The smoke part uses the given offsets and this house's own distance.
		Landscape.addHouseSmokePart(this, 130, 0, distance);

		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245);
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

		room = factory.atticClassic("w1");
		room.addChild(new SimpleWindow(room, "w2"));
		factory.atticClassic("w3");
		factory.livingClassic("w4");
		factory.livingClassic("w5");
		// Each extra window is attached to the room that livingClassic just returned.
		factory.windowClassic(factory.livingClassic("w6"), "w7");
		factory.windowClassic(factory.livingClassic("w8"), "w9");

		room = factory.livingClassic("w10");
		door = new Door(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		// At scale 1 the entry point is (315, 1103).
		door.enterScreenPoint = new Point2(315 * getVectorScale(), 1103 * getVectorScale());
		// The radius here is 0, while most other doors use 8.
		door.enterRadius = 0;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
