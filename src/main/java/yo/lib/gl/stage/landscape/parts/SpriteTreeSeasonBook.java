/*
 * Part that preloads the sprite tree of the landscape's assets folder and builds its display
 * object from the symbol named by the season id. Other parts get display objects for their own
 * keys through buildDobForKey.
 */
package yo.lib.gl.stage.landscape.parts;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import task.Task2;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The landscape's art, one symbol a season in the sprite tree of the landscape's assets folder:
 * its parts find their art by name in the symbol of the season (debugSeasonId when set, else the
 * day's season).
 */
public class SpriteTreeSeasonBook extends LandscapePart {
	public String debugSeasonId;
	private SpriteTreeLoadTask loadTask;

	public SpriteTreeSeasonBook(String path) {
		super(path);
	}

	public SpriteTree getSpriteTree() {
		// Works only after doCreatePreloadTask has made the load task and it has loaded.
		return loadTask.getSpriteTree();
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		loadTask = new SpriteTreeLoadTask(getYostage().getRenderer(), getLandscape().getAssetsTextureDir(), true);
		return loadTask;
	}

	@Override
	protected DisplayObject doCreateDob() {
		// debugSeasonId overrides the day's season, so it must be set before the display object is
		// built.
		String seasonId = debugSeasonId != null ? debugSeasonId : stageModel.day.getSeasonId();
		DisplayContainer result = (DisplayContainer) getSpriteTree().build(seasonId);
		// Touches pass through the art to its tappable things (the clock).
		result.setInteractive(true);
		return result;
	}

	@Override
	public DisplayObject buildDobForKey(String key) {
		// The key is built as it is, without regard to the season.
		return getSpriteTree().build(key);
	}
}
