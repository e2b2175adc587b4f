/*
 * An atlas type of its own for the UI's icons, with behaviour identical to TextureAtlas.
 */
package rs.lib.gl.texture;

import java.util.HashMap;

import app.sprite.BaseTexture;
import engine.display.Rectangle;

/**
 * The UI's atlas of icons (rs.lib.gl.ui.ThemeAtlasLoadTask loads it for the screen's density).
 */
public class ThemeAtlas extends TextureAtlas {
    public ThemeAtlas(BaseTexture baseTexture, HashMap<String, Rectangle> frames) {
        super(baseTexture, frames);
    }
}
