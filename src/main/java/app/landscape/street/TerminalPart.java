/*
 * A terminal building whose children are a clock, centre flowers, a location name board and three
 * light-material boards, all at distance 170. Its rooms are the classic living rooms w1 to w4, and
 * three of them get doors. The door references live in public fields that the getters also return,
 * so they stay null until doAddRooms has run.
 */
package app.landscape.street;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.clock.ClockPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class TerminalPart extends SimpleHousePart {
	public Door door1;

	public Door door2;

	public Door door3;

	public TerminalPart(String path, float distance) {
		super(path, distance);
		add(new ClockPart("clock", 170));
		add(new StaticObjectPart("flowers_center", 170));
		add(new LocationNamePart("name_board", 170));
		StaticObjectPart board = new StaticObjectPart("board1", 170);
		board.setMaterial("light");
		add(board);
		board = new StaticObjectPart("board2", 170);
		board.setMaterial("light");
		add(board);
		board = new StaticObjectPart("board3", 170);
		board.setMaterial("light");
		add(board);
	}

	
	/**
	 * Returns null until doAddRooms has created the door.
	 */
	public final Door getDoor1() {
		return door1;
	}

	public final Door getDoor2() {
		return door2;
	}

	public final Door getDoor3() {
		return door3;
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory	= myHouse.getRoomFactory();
		// w1 holds door1; w2 gets no door; w3 holds door3; w4 holds door2.
		Room room = factory.livingClassic("w1");

		door1 = new Door(room, "door1");
		door1.openSoundName = "door_open-01";
		door1.closeSoundName = "door_close-01";
		// Enter points scale with the vector scale; at scale 2 this point becomes (906, 2312).
		door1.setEnterScreenPoint(new Point2(453 * getVectorScale(), 1156 * getVectorScale()));
		door1.enterRadius = 8;
		door1.getController().setMaxAngle(120f);
		// door1 pivots on axis 1, while door3 and door2 pivot on axis 2.
		door1.getController().setPivotAxis(1);
		room.addChild(door1);

		room = factory.livingClassic("w2");
		
		// The variable is reused, so w3 is the room that receives door3.
		room = factory.livingClassic("w3");

		Door door = new Door(room, "door3");
		door3 = door;
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		door.setEnterScreenPoint(new Point2(753 * getVectorScale(), 1156 * getVectorScale()));
		door.enterRadius = 8;
		door.getController().setMaxAngle(120f);
		door.getController().setPivotAxis(2);
		room.addChild(door);

		room = factory.livingClassic("w4");

		door = new Door(room, "door2");
		door2 = door;
		// door2 uses the second pair of door sounds, where door1 and door3 use the first.
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.setEnterScreenPoint(new Point2(660 * getVectorScale(), 1156 * getVectorScale()));
		// A wider enter radius than the other doors, which use 8.
		door.enterRadius = 20;
		// Both the left controller and the main controller are capped at 100 degrees, below the
		// 120 used by the single-controller doors.
		door.getLeftController().setMaxAngle(100f);
		door.getController().setMaxAngle(100f);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
