/*
 * Fixed list of the built-in landscape ids; getIds returns that shared list, and contains tests
 * exact string equality.
 */
package host.model.landscape.natives;

import java.util.Arrays;
import java.util.List;

/**
 * The ids of the landscapes built into the app.
 */
public class NativeLandscapeIds {
	/**
	 * Arrays.asList gives a fixed-size list: it can't be added to or removed from, but setting an
	 * element would change it for every caller.
	 */
	private static final List<String> IDS = Arrays.asList(
		"com.yowindow.village",
		"com.yowindow.airport",
		"com.yowindow.town",
		"com.yowindow.valley",
		"com.yowindow.oriental",
		"com.yowindow.seaside"
	);

	public static List<String> getIds() {
		return IDS;
	}

	public static boolean contains(String id) {
		return IDS.contains(id);
	}
}
