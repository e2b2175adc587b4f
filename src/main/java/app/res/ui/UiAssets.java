/*
 * Holds one shared UiAssets, reached through getInstance; its atlas field stays null until other
 * code assigns it.
 */
package app.res.ui;

import rs.lib.gl.texture.ThemeAtlas;

/**
 * The HUD's loaded UI atlas (set when the app's UI resources have loaded).
 */
public class UiAssets {
    private static final UiAssets instance = new UiAssets();
    public ThemeAtlas atlas;

    public static UiAssets getInstance() {
        return instance;
    }
}
