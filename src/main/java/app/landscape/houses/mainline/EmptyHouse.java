/*
 * A house part whose room step creates no rooms; it only fetches its house's room factory.
 */
package app.landscape.houses.mainline;

import yo.lib.gl.town.house.SimpleHousePart;

public class EmptyHouse extends SimpleHousePart {
	
	public EmptyHouse (String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		myHouse.getRoomFactory();
	}


}
