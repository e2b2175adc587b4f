/*
 * A house part whose rooms are an empty living room "w1" and a classic living room "w2", both made
 * by the house's room factory.
 */
package app.landscape.street;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class ClassicLivingHousePart extends SimpleHousePart {
	public ClassicLivingHousePart(String path, float distance) {
	        super(path, distance);
	}
	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingEmpty("w1");
		factory.livingClassic("w2");
	}
}
