/*
 * A house part that adds no rooms, since its doAddRooms override is empty.
 */
package app.landscape.street;

import yo.lib.gl.town.house.SimpleHousePart;

public final class TowerPart extends SimpleHousePart {
	public TowerPart(String path, float distance) {
		super(path, distance);
	}
	@Override
	protected void doAddRooms() {
	
	}
}
