/*
 * A composite task that builds a ThemeAtlas in two stages. doInit reads and parses the frame table
 * synchronously, then adds a TextureLoadTask child for the PNG texture. When the composite
 * finishes successfully, doFinish pairs the loaded texture with the frames. openFrames and
 * createTexture are the overridable points that supply the two inputs.
 */
package rs.lib.gl.ui;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import app.core.AppException;
import app.sprite.BaseTexture;
import app.sprite.Renderer;
import app.sprite.TextureLoadTask;
import engine.display.Rectangle;
import rs.lib.gl.texture.ThemeAtlas;
import task.CompositeTask;
import task.TaskEvent;

/**
 * Loads the UI atlas of a density: its frames from the raw resource binResId, a JSON object of
 * name -> [x, y, width, height] in pixels of the texture, and its texture from the raw PNG
 * pngResId. scale (a density above the largest resources') and scaledSize (the texture's side)
 * are for the renderer's resampling. Runs on the GL thread.
 */
public class ThemeAtlasLoadTask extends CompositeTask {
    public float scale = 1;
    public int scaledSize;
    protected final Renderer renderer;
    private final Context context;
    private final int pngResId;
    private final int binResId;
    private BaseTexture texture;
    private HashMap<String, Rectangle> frames;
    private ThemeAtlas atlas;

    public ThemeAtlasLoadTask(Renderer renderer, Context context, int pngResId, int binResId) {
        this.renderer = renderer;
        this.context = context;
        this.pngResId = pngResId;
        this.binResId = binResId;
        setName("ThemeAtlasLoadTask");
    }

    public ThemeAtlas getAtlas() {
        return atlas;
    }

    @Override
    protected void doInit() {
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = openFrames()) {
            // The whole resource is read into memory and decoded as UTF-8 before parsing.
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            frames = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray f = json.getJSONArray(name);
                // Each entry must be an array of at least four numbers; a missing or non-numeric
                // element throws and fails the whole task.
                frames.put(name, new Rectangle((float) f.getDouble(0), (float) f.getDouble(1), (float) f.getDouble(2), (float) f.getDouble(3)));
            }
        } catch (Exception e) {
            // Any read or parse error finishes the task with an error and returns before a texture
            // or child task is created, so atlas stays null.
            errorFinish(new AppException("error", getName() + " not loaded, " + e));
            return;
        }
        texture = createTexture();
        // Adding the child hands the texture load to the composite's children.
        add(new TextureLoadTask(texture));
    }

    protected InputStream openFrames() throws IOException {
        return context.getResources().openRawResource(binResId);
    }

    protected BaseTexture createTexture() {
        return renderer.createResourceTexture(context, pngResId, renderer.pixelCount);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // The atlas is built only on success; after a failure getAtlas keeps returning null.
        if (isSuccess()) atlas = new ThemeAtlas(texture, frames);
    }
}
