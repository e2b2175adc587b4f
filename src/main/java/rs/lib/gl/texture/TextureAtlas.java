/*
 * Maps frame names to rectangles of one base texture. Textures and sprites are made from those
 * rectangles on request, and dispose frees the texture's pixel buffer.
 */
package rs.lib.gl.texture;

import java.util.HashMap;

import app.image.PixelBuffer;
import app.sprite.BaseTexture;
import app.sprite.Sprite;
import app.sprite.Texture;
import engine.display.Rectangle;

/**
 * Named frames of one texture.
 */
public class TextureAtlas {
    private final BaseTexture baseTexture;
    private final HashMap<String, Rectangle> frames;

    public TextureAtlas(BaseTexture baseTexture, HashMap<String, Rectangle> frames) {
        this.baseTexture = baseTexture;
        // The map is stored as given, not copied, so the caller's later changes to it show here.
        this.frames = frames;
    }

    public BaseTexture getBaseTexture() {
        return baseTexture;
    }

    /**
     * The texture of the named frame; throws when the atlas has no such frame.
     */
    public Texture getTexture(String name) {
        Rectangle frame = frames.get(name);
        if (frame == null) throw new IllegalArgumentException("No frame in atlas, name=" + name);
        // A new Texture is made on each call. All of them share the one base texture.
        return new Texture(baseTexture, frame);
    }

    public Sprite createImage(String name) {
        return new Sprite(getTexture(name));
    }

    /**
     * Releases the texture's pixels.
     */
    public void dispose() {
        PixelBuffer buffer = baseTexture.getPixelBuffer();
        // A second dispose finds no buffer and does nothing.
        if (buffer == null) return;
        // The buffer is detached from the texture before it is released, so the texture never
        // holds a released buffer.
        baseTexture.setPixelBuffer(null);
        buffer.release();
    }
}
