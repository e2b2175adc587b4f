package app.core;

/**
 * Orientation codes 1 to 4, paired as opposites 1/2 and 3/4.
 */
public final class Orientation {
	static {
		new Orientation();
	}

	private Orientation() {
	}
	
	/***
	 * Return opposite orientation
	 * @param value Orientation
	 * @return Opposite orientation, 0 for an unknown value
	 */
	static public final int opposite(int value) {
		if (value == 1) {
			return 2;
		} else if (value == 2) {
			return 1;
		} else if (value == 3) {
			return 4;
		} else if (value == 4) {
			return 3;
		} else {
			// Only codes 1 to 4 have opposites; anything else gives 0.
			return 0;
		}
	}
	
	/***
	 * Returns sign +1 or -1
	 * @param orientation
	 * @return sign (+1/-1)
	 */
	static public final int sign(int orientation) {
		// Codes 1 and 3 give -1; every other value, including unknown ones, gives +1.
		int k = (orientation == 1 || orientation == 3) ? -1 : 1;
		return k;
	}
}
