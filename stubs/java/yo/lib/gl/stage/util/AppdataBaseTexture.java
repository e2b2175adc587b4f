/*
 * Stand-in for a texture of the app's data files (see Renderer): the image at the path in the
 * app's data, which ships in the assets, with its load task; the renderer keeps it among its
 * textures.
 */
package yo.lib.gl.stage.util;

import app.sprite.BaseTexture;
import app.sprite.LoadTask;
import app.sprite.TextureLoadTask;
import engine.display.Stage;

public class AppdataBaseTexture extends BaseTexture {
	public AppdataBaseTexture(Stage stage, String path) {
		super(stage.getRenderer().getTextureManager(), path, true, stage.getRenderer().getContext(), -1);
		getTextureManager().register(this);
	}

	public LoadTask.TaskFactory getLoadTaskBuilder() {
		return new TextureLoadTask.Factory(this);
	}
}
