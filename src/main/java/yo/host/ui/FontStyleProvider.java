/*
 * Three text sizes are computed once from the density scale and then handed out unchanged.
 */
package yo.host.ui;

import app.core.engine.view.camera.Density;
import engine.lib.core.ui.text.FontStyles;
import stage.text.FontInfo;

/**
 * The app's text styles in the system's sans-serif font, sized in points of the density.
 */
public class FontStyleProvider implements FontStyles {
	private static final String FONT_NAME = "sans-serif";
	private final FontInfo small;
	private final FontInfo medium;
	private final FontInfo temperature;

	/**
	 * Sizes are 14, 18 and 48 times the scale, rounded; at scale 1.5 that gives 21, 27 and 72.
	 */
	public FontStyleProvider(Density density) {
		float scale = density.getScale();
		small = new FontInfo(FONT_NAME, Math.round(14 * scale));
		medium = new FontInfo(FONT_NAME, Math.round(18 * scale));
		temperature = new FontInfo(FONT_NAME, Math.round(48 * scale));
	}

	@Override
	public FontInfo getSmallFontStyle() {
		return small;
	}

	@Override
	public FontInfo getMediumFontStyle() {
		return medium;
	}

	@Override
	public FontInfo getTemperatureFontStyle() {
		return temperature;
	}

	/**
	 * Holds nothing that needs releasing.
	 */
	@Override
	public void dispose() {
	}
}
