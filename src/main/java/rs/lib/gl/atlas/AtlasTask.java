package rs.lib.gl.atlas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import app.core.AppException;
import app.core.RsSystemContext;
import app.sprite.BaseTexture;
import app.sprite.Renderer;
import app.sprite.TextureLoadTask;
import engine.display.Rectangle;
import rs.lib.gl.texture.ThemeAtlas;
import task.CompositeTask;
import task.TaskEvent;

/**
 * Loads an atlas of the assets by name: its frames from name/atlas.json, a JSON object of
 * name -> [x, y, width, height] in pixels of the texture, and its texture name/atlas.png. Runs on
 * the GL thread.
 */
public class AtlasTask extends CompositeTask {
	public int loadMode;
	private final Renderer renderer;
	private final String path;
	private BaseTexture texture;
	private HashMap<String, Rectangle> frames;
	private ThemeAtlas atlas;

	public AtlasTask(Renderer renderer, String path) {
		this.renderer = renderer;
		this.path = path;
		setName("AtlasTask, " + path);
	}

	/**
	 * Null until the task has finished well.
	 */
	public ThemeAtlas getAtlas() {
		return atlas;
	}

	@Override
	protected void doInit() {
		try (InputStream in = RsSystemContext.getInstance().getAssets().open(path + "/atlas.json")) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			frames = new HashMap<>();
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				String name = it.next();
				JSONArray f = json.getJSONArray(name);
				frames.put(name, new Rectangle((float) f.getDouble(0), (float) f.getDouble(1), (float) f.getDouble(2), (float) f.getDouble(3)));
			}
		} catch (Exception e) {
			errorFinish(new AppException("error", "atlas not loaded, path=" + path + ", " + e));
			return;
		}
		texture = renderer.createBaseTexture(path + "/atlas.png", true);
		add(new TextureLoadTask(texture));
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (isSuccess()) atlas = new ThemeAtlas(texture, frames);
	}
}
