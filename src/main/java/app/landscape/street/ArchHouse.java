/*
 * Builds the rooms of one street house: three window rooms from the house's room factory, with a
 * door fitted to the last one (w3). The door is created only inside doAddRooms, so getDoor returns
 * null until that hook has run.
 */
package app.landscape.street;

import engine.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class ArchHouse extends SimpleHousePart {
    public Door door;

    public ArchHouse(String str, float f2) {
        super(str, f2);
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override // yo.lib.gl.town.house.SimpleHousePart
    protected void doAddRooms() {
        House myHouse = this.myHouse;
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.livingEmpty("w1");
        roomFactory.livingEmpty("w2");
        Room r2 = roomFactory.livingClassic("w3");
        this.door = new Door(r2);
        Door door = this.door;
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-02";
        // The enter point is given in unscaled artwork units and multiplied by the vector scale,
        // so at scale 0.5 it becomes (51, 576).
        door.setEnterScreenPoint(new Point2(getVectorScale() * 102.0f, getVectorScale() * 1152.0f));
        door.enterRadius = 8;
        door.getController().setMaxAngle(120.0f);
        door.getController().setPivotAxis(2);
        r2.addChild(door);
    }
}
