/*
 * The constructor only creates the three tasks. requestLoadTask wraps those same instances in a
 * new CompositeTask on each call. Loaded results are read later through the public fields.
 */
package yo.lib.gl.stage;

import app.sprite.Renderer;
import app.sprite.TextureLoadTask;
import rs.lib.gl.atlas.AtlasTask;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import task.CompositeTask;

/**
 * The art that the stage's landscapes share: the "landscape/share" sprite tree (pumpkins and
 * other holiday props), the sky atlas and the overcast sky's texture, loaded by the stage's
 * preload (requestLoadTask).
 */
public class TextureController {
	public final SpriteTreeLoadTask landscapeShareTask;
	public final AtlasTask skyAtlasTask;
	public final TextureLoadTask overcastTextureTask;

	public TextureController(Renderer renderer) {
		landscapeShareTask = new SpriteTreeLoadTask(renderer, "landscape/share", true);
		skyAtlasTask = new AtlasTask(renderer, "sky");
		// The overcast texture's base is created with the renderer here, before any load runs.
		overcastTextureTask = new TextureLoadTask(renderer.createBaseTexture("sky/overcast.png", true));
	}

	public CompositeTask requestLoadTask() {
		CompositeTask task = new CompositeTask();
		task.setName("TextureController.requestLoadTask()");
		task.add(landscapeShareTask);
		task.add(skyAtlasTask);
		task.add(overcastTextureTask);
		return task;
	}
}
