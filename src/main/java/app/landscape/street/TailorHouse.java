/*
 * Builds a house part with two static decorations, cock and scissors, and three window rooms,
 * putting the door on the third room (w3), which is an empty room rather than a classic one. The
 * door uses the third sound pair and opens only to 90; getDoor returns null until doAddRooms runs.
 */
package app.landscape.street;

import engine.display.Point2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class TailorHouse extends SimpleHousePart {
    public Door door;

    public TailorHouse(String str, float f2) {
        super(str, f2);
        // The decorations read this.myDistance after super, so they get whatever distance the
        // superclass constructor stored.
        add(new StaticObjectPart("cock", this.myDistance));
        add(new StaticObjectPart("scissors", this.myDistance));
    }

    public final Door getDoor() {
        return this.door;
    }

    @Override // yo.lib.gl.town.house.SimpleHousePart
    protected void doAddRooms() {
        House myHouse = this.myHouse;
        RoomFactory roomFactory = myHouse.getRoomFactory();
        roomFactory.livingEmpty("w1");
        roomFactory.livingClassic("w2");
        Room r2 = roomFactory.livingEmpty("w3");
        this.door = new Door(r2);
        Door door = this.door;
        door.openSoundName = "door_open-03";
        door.closeSoundName = "door_close-03";
        door.setEnterScreenPoint(new Point2(getVectorScale() * 383.0f, getVectorScale() * 1154.0f));
        door.enterRadius = 8;
        door.getController().setMaxAngle(90.0f);
        door.getController().setPivotAxis(1);
        r2.addChild(door);
    }
}
