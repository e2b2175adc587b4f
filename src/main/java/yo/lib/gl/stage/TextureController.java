package yo.lib.gl.stage;

import app.sprite.Renderer;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import task.CompositeTask;

/**
 * The art that the stage's landscapes share: the "landscape/share" sprite tree (pumpkins and
 * other holiday props), loaded by the stage's preload (requestLoadTask).
 */
public class TextureController {
	public final SpriteTreeLoadTask landscapeShareTask;

	public TextureController(Renderer renderer) {
		landscapeShareTask = new SpriteTreeLoadTask(renderer, "landscape/share", true);
	}

	public CompositeTask requestLoadTask() {
		CompositeTask task = new CompositeTask();
		task.setName("TextureController.requestLoadTask()");
		task.add(landscapeShareTask);
		return task;
	}
}
