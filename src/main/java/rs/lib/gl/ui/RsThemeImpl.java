/*
 * A concrete theme that only carries a text colour, a text alpha and an atlas for controls to
 * read; applying it to a control changes nothing.
 */
package rs.lib.gl.ui;

/**
 * The stage's UI theme: light text on the HUD's dark panels.
 */
public class RsThemeImpl extends UiTheme {
    public int textColor = 0xffffff;
    public float textAlpha = 1;

    @Override
    public void applyTo(UiControl control) {
        // The controls read the theme's colours when they lay out.
    }

    /**
     * The UI atlas the controls take their skins from.
     */
    public rs.lib.gl.texture.ThemeAtlas atlas;

    /**
     * Sets the same public atlas field that can also be assigned directly.
     */
    public void setThemeAtlas(rs.lib.gl.texture.ThemeAtlas value) {
        atlas = value;
    }
}
