/*
 * Loads a folder's sprite tree in two steps. doInit reads and parses sprite_tree.json at once,
 * then adds a TextureLoadTask for texture.png as a child task. When the composite finishes, the
 * tree is built from both parts, and only on success. Until then, and after any failure,
 * getSpriteTree returns null.
 */
package rs.lib.gl.sprite;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.core.AppException;
import app.core.RsSystemContext;
import app.sprite.BaseTexture;
import app.sprite.Renderer;
import app.sprite.TextureLoadTask;
import task.CompositeTask;
import task.TaskEvent;

/**
 * Loads the sprite tree of a folder (an assets path or a file path): its symbols from
 * sprite_tree.json and its texture from texture.png. Runs on the GL thread.
 */
public class SpriteTreeLoadTask extends CompositeTask {
	private final Renderer renderer;
	private final String path;
	private final boolean isAssetsPath;
	private BaseTexture texture;
	private JSONObject symbols;
	private SpriteTree spriteTree;

	public SpriteTreeLoadTask(Renderer renderer, String path, boolean isAssetsPath) {
		this.renderer = renderer;
		this.path = path;
		this.isAssetsPath = isAssetsPath;
		setName("SpriteTreeLoadTask, path=" + path);
	}

	public SpriteTree getSpriteTree() {
		return spriteTree;
	}

	@Override
	protected void doInit() {
		String jsonPath = path + "/sprite_tree.json";
		// The flag picks the source: the app's assets for an assets path, or the file system
		// otherwise.
		try (InputStream in = isAssetsPath ? RsSystemContext.getInstance().getAssets().open(jsonPath) : new FileInputStream(jsonPath)) {
			symbols = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// On a JSON failure the task ends before the texture is created, so no texture load is
			// started.
			errorFinish(new AppException("error", "sprite tree not loaded, path=" + path + ", " + e));
			return;
		}
		// The same flag tells the renderer where to read the image from.
		texture = renderer.createBaseTexture(path + "/texture.png", isAssetsPath);
		add(new TextureLoadTask(texture));
	}

	@Override
	protected void doFinish(TaskEvent e) {
		// The base finish runs first, so isSuccess reflects the finished child tasks.
		super.doFinish(e);
		if (isSuccess()) spriteTree = new SpriteTree(texture, symbols);
	}
}
