/*
 * Header control wrapping one ActionButton that shows the translated "Weather forecast" title in
 * the camera's medium font, set up in doAdded() because the font comes from the stage's camera.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.ContentControl;

import stage.text.FontInfo;
import app.i18n.LocaleManager;

public class ForecastBoxView extends ContentControl {

	public ForecastBoxView() {
		super(createContent());
	}
	
	private static ActionButton createContent() {
		ActionButton result = new ActionButton();
		return result;
	}
	
	@Override
	protected void doAdded() {
		FontInfo fontInfo = getStage().getCamera().getFontStyles().getMediumFontStyle();
		ActionButton button= (ActionButton) getContent();
		button.font = fontInfo;
		button.getLabel().setText(LocaleManager.translate("Weather forecast"));
		button.setInteractive(false);
		button.apply();
	}
}
