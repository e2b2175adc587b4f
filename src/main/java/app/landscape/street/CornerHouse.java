/*
 * Builds a house part with two window rooms, an empty one and a classic one (w2) that holds the
 * door. This door opens up to 180, wider than the other street houses, and getDoor returns null
 * until doAddRooms has created it.
 */
package app.landscape.street;

import engine.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class CornerHouse extends SimpleHousePart {
    public Door door;

    public CornerHouse(String str, float f2) {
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
        Room r2 = roomFactory.livingClassic("w2");
        this.door = new Door(r2);
        Door door = this.door;
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // Scaled like the others: at vector scale 0.5 the enter point becomes (118, 578).
        door.setEnterScreenPoint(new Point2(getVectorScale() * 236.0f, getVectorScale() * 1156.0f));
        door.enterRadius = 8;
        door.getController().setMaxAngle(180.0f);
        door.getController().setPivotAxis(1);
        r2.addChild(door);
    }
}
