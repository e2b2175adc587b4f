/*
 * Maps landscape ids to Landscape classes in a static table. On start it creates the class for the
 * id by reflection, gives it its info, runs init with the stage and adds the root part's composite
 * preload as a child. It then lets the composite start with that child in place.
 */
package yo.lib.gl.stage.landscape;

import java.util.HashMap;

import app.core.AppException;
import app.landscape.street.StationLandscape;
import host.model.landscape.natives.NativeLandscapeIds;
import task.Task2;
import village.landscape.VillageLandscape;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.gl.stage.YoStage;

/**
 * Builds the landscape of a built-in id (host.model.landscape.natives) for the stage, then runs
 * its parts' preload. The built-in ids whose scenes this build lacks build PlaceholderLandscape; an
 * id with no landscape class fails the load.
 */
public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private static final HashMap<String, Class<? extends Landscape>> CLASSES = new HashMap<>();

	static {
		CLASSES.put(LandscapeRepository.DEFAULT_LANDSCAPE_ID, VillageLandscape.class);
		CLASSES.put("com.yowindow.town", StationLandscape.class);
		for (String id : NativeLandscapeIds.getIds()) {
			// putIfAbsent keeps the two classes above when their ids are also in the built-in
			// list; every other built-in id gets PlaceholderLandscape.
			CLASSES.putIfAbsent(id, PlaceholderLandscape.class);
		}
	}

	public LandscapeClassLoadTask(YoStage yoStage, String landscapeId) {
		super(yoStage, landscapeId);
	}

	@Override
	protected void doStart() {
		Class<? extends Landscape> landscapeClass = CLASSES.get(landscapeId);
		if (landscapeClass == null) {
			errorFinish(new AppException("error", "no landscape class, id=" + landscapeId));
			return;
		}
		try {
			// newInstance needs a public no-argument constructor; any reflection failure ends the
			// task with an error instead of throwing.
			landscape = landscapeClass.newInstance();
		} catch (ReflectiveOperationException e) {
			errorFinish(new AppException("error", "landscape not built, id=" + landscapeId + ", " + e));
			return;
		}
		// info is set before init and before the preload is requested, so anything the landscape
		// reads from it while it is built or preloaded is already there.
		landscape.info = LandscapeInfoCollection.geti().get(landscapeId);
		landscape.init(myYoStage);
		Task2 preload = landscape.getRootPart().requestCompositePreloadTask();
		// A landscape whose parts need nothing loaded gives null, and the task then has no child.
		if (preload != null) add(preload);
		super.doStart();
	}
}
