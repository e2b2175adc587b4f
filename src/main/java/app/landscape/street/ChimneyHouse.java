/*
 * Builds a house part with chimney smoke and three classic window rooms, fitting the door to the
 * third (w3) with pivot axis 1 and a 120 opening limit. The door exists only after doAddRooms, so
 * getDoor returns null before that.
 */
package app.landscape.street;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class ChimneyHouse extends SimpleHousePart {
    public Door door;

    public ChimneyHouse(String str, float f2) {
        super(str, f2);
        Landscape.addHouseSmokePart(this, 30.0f, 5.0f, f2);
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override // yo.lib.gl.town.house.SimpleHousePart
    protected void doAddRooms() {
        House myHouse = this.myHouse;
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.livingClassic("w1");
        roomFactory.livingClassic("w2");
        Room r2 = roomFactory.livingClassic("w3");
        this.door = new Door(r2);
        Door door = this.door;
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-02";
        // Unscaled artwork coordinates times the vector scale; at scale 2 the point is (1640,
        // 2308).
        door.setEnterScreenPoint(new Point2(getVectorScale() * 820.0f, getVectorScale() * 1154.0f));
        door.enterRadius = 8;
        door.getController().setMaxAngle(120.0f);
        door.getController().setPivotAxis(1);
        r2.addChild(door);
    }
}
