/*
 * A house part whose rooms are three classic living rooms, w1 to w3, made through its house's room
 * factory.
 */
package app.landscape.houses.mainline;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class PlainHouse extends SimpleHousePart {

	public PlainHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
	}

}
