/*
 * A house part whose two rooms, "w1" and "w2", are both created as empty living rooms by the
 * house's room factory.
 */
package app.landscape.street;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class EmptyLivingHousePart extends SimpleHousePart {
	public EmptyLivingHousePart(String path, float distance) {
	        super(path, distance);

	}
	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingEmpty("w1");
		factory.livingEmpty("w2");
	}
}
