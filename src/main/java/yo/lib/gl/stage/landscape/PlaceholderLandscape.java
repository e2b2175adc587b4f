/*
 * Builds a simple landscape: a view with a ClassicSkyPart over one LandPart drawn from a single
 * texture. The land part preloads the texture, builds a sprite from it, and lays it out when
 * attached and on every layout.
 */
package yo.lib.gl.stage.landscape;

import app.sprite.Sprite;
import app.sprite.Texture;
import app.sprite.TextureLoadTask;
import engine.display.DisplayObject;
import task.Task2;
import yo.lib.gl.stage.sky.ClassicSkyPart;

/**
 * Stand-in for the built-in landscapes whose scenes this build does not have (the airport, valley,
 * oriental and seaside ids of NativeLandscapeIds): the sky as the station has it, over one solid
 * land image of its own, land.png in the landscape's assets folder (landscape/oriental), as wide
 * as the landscape and standing on its bottom.
 */
public class PlaceholderLandscape extends Landscape {
	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		view.addLandPart(new LandPart("land") {
			private TextureLoadTask loadTask;

			@Override
			protected Task2 doCreatePreloadTask() {
				loadTask = new TextureLoadTask(getYostage().getRenderer(), getAssetsTextureDir() + "/land.png", true);
				return loadTask;
			}

			@Override
			protected DisplayObject doCreateDob() {
				// Uses the texture the preload task loaded, so the preload must have finished
				// before the display object is built.
				return new Sprite(new Texture(loadTask.getTexture(), null));
			}

			@Override
			protected void doAfterAttach() {
				doLayout();
			}

			@Override
			protected void doLayout() {
				// Scales by width and keeps the aspect: a 500 px wide texture in a 1000 px wide
				// landscape gets scale 2. A 200 px tall texture then sits at height minus 400, so
				// its bottom meets the landscape's.
				float scale = getLandscape().getWidth() / loadTask.getTexture().getWidth();
				dob.setScaleX(scale);
				dob.setScaleY(scale);
				dob.setY(getLandscape().getHeight() - loadTask.getTexture().getHeight() * scale);
			}
		});
	}
}
