/*
 * Builds a house part that gets chimney smoke at construction and four window rooms, the second of
 * which (w2) carries the door. getDoor stays null until doAddRooms has run, because the door is
 * made there.
 */
package app.landscape.street;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class ChimneyCornerHouse extends SimpleHousePart {
    public Door door;

    public ChimneyCornerHouse(String str, float f2) {
        super(str, f2);
        // Smoke is attached in the constructor, so it exists before any rooms; the last argument
        // is the same value passed on to super.
        Landscape.addHouseSmokePart(this, 100.0f, 5.0f, f2);
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override // yo.lib.gl.town.house.SimpleHousePart
    protected void doAddRooms() {
        House myHouse = this.myHouse;
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.livingClassic("w1");
        Room r2 = roomFactory.livingClassic("w2");
        this.door = new Door(r2);
        Door door = this.door;
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // The artwork point is scaled by the vector scale; at scale 0.5 it becomes (482.5, 566).
        door.setEnterScreenPoint(new Point2(getVectorScale() * 965.0f, getVectorScale() * 1132.0f));
        door.enterRadius = 8;
        door.getController().setMaxAngle(120.0f);
        door.getController().setPivotAxis(2);
        r2.addChild(door);
        roomFactory.livingClassic("w3");
        roomFactory.livingEmpty("w4");
    }
}
