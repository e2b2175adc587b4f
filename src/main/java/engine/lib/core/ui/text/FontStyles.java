/*
 * Gives the small, medium and temperature text styles; dispose ends their use.
 */
package engine.lib.core.ui.text;

import stage.text.FontInfo;

/**
 * The stage's text styles, kept by its density.
 */
public interface FontStyles {
	FontInfo getSmallFontStyle();

	FontInfo getMediumFontStyle();

	FontInfo getTemperatureFontStyle();

	void dispose();
}
