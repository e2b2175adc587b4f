/*
 * Groups LandscapeInfoDelta objects by landscape id, one list per id, made on the first put for
 * that id.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The LandscapeInfo deltas gathered for one collection dispatch, listed per landscape id in the
 * order they were put.
 */
public class LandscapeInfoCollectionDelta {
	public HashMap<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<>();

	public void put(String landscapeId, LandscapeInfoDelta delta) {
		// Several deltas for the same id are all kept in put order, not merged.
		ArrayList<LandscapeInfoDelta> list = map.get(landscapeId);
		if (list == null) {
			list = new ArrayList<>();
			map.put(landscapeId, list);
		}
		list.add(delta);
	}
}
