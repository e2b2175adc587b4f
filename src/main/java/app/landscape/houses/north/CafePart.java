/*
 * Groups the cafe house with four chairs and two tables, all static objects at distance 245, under
 * one unnamed part.
 */
package app.landscape.houses.north;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class CafePart extends LandscapePart {
	public CafeHouse cafeHouse;

	public CafePart() {
		super(null);
		this.add(cafeHouse = new CafeHouse("cafe", 245));
		// The house takes this part's visibility as it is at construction time.
		this.cafeHouse.setVisible(getVisible());

		this.add(new StaticObjectPart("cafeChair1", 245));
		this.add(new StaticObjectPart("cafeChair2", 245));
		this.add(new StaticObjectPart("cafeTable1", 245));
		this.add(new StaticObjectPart("cafeChair3", 245));
		this.add(new StaticObjectPart("cafeChair4", 245));
		this.add(new StaticObjectPart("cafeTable2", 245));
	}
}
