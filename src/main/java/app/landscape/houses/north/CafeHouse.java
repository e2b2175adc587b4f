/*
 * A cafe house with a garland and a single room holding two windows and a door. When rooms are
 * added, the room's wake and sleep times are drawn at random from two fixed ranges, so each build
 * can get different times.
 */
package app.landscape.houses.north;

import app.core.Range;

import engine.display.Point2;

import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class CafeHouse extends SimpleHousePart {
	/**
	 * Wake times fall between 6.75 and 7 + 10/60, which is about 7.167, and sleep times between 0
	 * and 0.5.
	 */
	private static Range wakeRange = new Range(6.75F, 7 + 10 / 60.0F);
	private static Range sleepRange = new Range(0, 0.5F);
	public Door door;

	public CafeHouse(String name, float distance) {
		super(name, distance);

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
		room = new Room(myHouse, 2);
		// A new random value is drawn every time doAddRooms runs.
		room.wakeTime = RandomUtils.randomFloatInRange(wakeRange);
		room.sleepTime = RandomUtils.randomFloatInRange(sleepRange);
		room.addChild(new SimpleWindow(room, "w1"));
		room.addChild(new SimpleWindow(room, "w2"));

		door = new Door(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-03";
		// No enterRadius is set here, unlike the other doors, so the Door default applies.
		door.enterScreenPoint = new Point2(683 * getVectorScale(), 1119 * getVectorScale());
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}

}
