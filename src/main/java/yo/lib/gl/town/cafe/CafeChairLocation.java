/*
 * A chair is taken either by a seated guest (man) or by the reservation flag. reserve and release
 * touch only the flag, so a seated man keeps the chair taken until his script clears man.
 */
package yo.lib.gl.town.cafe;

import app.core.script.Script;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A cafe chair: the place where a guest sits, at screen x and y and depth z; taken while a
 * guest sits or walks to it.
 */
public class CafeChairLocation extends StreetLocation {
	public final Cafe cafe;
	public Man man;
	private boolean myIsReserved;

	public CafeChairLocation(Cafe cafe) {
		this.cafe = cafe;
	}

	public boolean isVacant() {
		return man == null && !myIsReserved;
	}

	@Override
	public Script createEnterScript(Man man) {
		return new ManCafeScript(man, this);
	}

	@Override
	public void reserve() {
		myIsReserved = true;
	}

	@Override
	public void release() {
		myIsReserved = false;
	}
}
