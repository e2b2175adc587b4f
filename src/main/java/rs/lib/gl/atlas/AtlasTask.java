/*
 * Gives the theme atlas loader its two sources, both under one assets folder: the frames stream
 * from atlas.json and the texture from atlas.png. The folder name is also set as the task's name
 * for logs.
 */
package rs.lib.gl.atlas;

import java.io.IOException;
import java.io.InputStream;

import app.core.RsSystemContext;
import app.sprite.BaseTexture;
import app.sprite.Renderer;
import rs.lib.gl.ui.ThemeAtlasLoadTask;

/**
 * Loads an atlas of the assets by name: its frames from name/atlas.json, a JSON object of
 * name -> [x, y, width, height] in pixels of the texture, and its texture name/atlas.png. Runs on
 * the GL thread.
 */
public class AtlasTask extends ThemeAtlasLoadTask {
	public int loadMode;
	private final String path;

	public AtlasTask(Renderer renderer, String path) {
		super(renderer, RsSystemContext.getInstance().getContext(), 0, 0);
		this.path = path;
		setName("AtlasTask, " + path);
	}

	@Override
	protected InputStream openFrames() throws IOException {
		// The stream is opened from the app's assets. Closing it is left to the base task that
		// consumes it.
		return RsSystemContext.getInstance().getAssets().open(path + "/atlas.json");
	}

	@Override
	protected BaseTexture createTexture() {
		// The true flag is the same argument SpriteTreeLoadTask passes as isAssetsPath, so the
		// image is read from the assets.
		return renderer.createBaseTexture(path + "/atlas.png", true);
	}
}
