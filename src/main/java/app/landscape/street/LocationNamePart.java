/*
 * Shows the current location's name as a text sprite centred on a board, tinted by the stage's
 * "light" colour transform at this part's distance. The sprite is created and added to the content
 * container in doAttach and removed in doDetach, so doUpdate relies on doAttach having run first.
 * Each update reads the name again, centres the text again and rebuilds its colour transform.
 */
package app.landscape.street;

import app.color.ColorMatrix;
import stage.text.FontInfo;
import engine.ui.text.TextSprite;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.LocationInfo;

public final class LocationNamePart extends StaticObjectPart {
	/**
	 * Scratch matrix that the stage model fills with the light transform on each update.
	 */
	private float[] colorTransform = ColorMatrix.newIdentity();

	private float textScale = 1f;

	private TextSprite myTxt;
	public LocationNamePart(String path, float distance) {
                super(path, distance);
                setMaterial("light");
	}
	@Override
        protected void doAttach() {
		FontInfo font = getYostage().mediumFontStyle;
		myTxt = new TextSprite(font);
		// Sizes the font to 14 units times the vector scale; for example a font of size 28 at
		// vector scale 2 gives a scale of 1.
		float scale = 14 * getVectorScale() / font.getSize();
		textScale = scale;
		myTxt.setScaleX(scale);
		myTxt.setScaleY(this.textScale);
		myTxt.setFiltering(2);
		myTxt.setTextScale(1.5f * getVectorScale() / this.textScale);
		myTxt.setColor(0x777777);
		getContentContainer().addChild(myTxt);
                super.doAttach();
        }
	@Override
	protected void doDetach() {
		getContentContainer().removeChild(myTxt);
		super.doDetach();
	}
        @Override
        protected void doStageModelChange(YoStageModelDelta delta) {
            super.doStageModelChange(delta);
        }
	@Override
	protected void doUpdate() {
		super.doUpdate();
		LocationInfo info = getStageModel().getLocation().getInfo();
		String locationName = info != null ? info.getName() : null;
		// Falls back to "?" when the location has no info or the info has no name.
		if (locationName == null)
			locationName = "?";
		myTxt.setText(locationName);
		// Centres the text on a 201.5-wide board: half the scaled board width minus half the
		// scaled text width.
		myTxt.setX(201.5f * getVectorScale() / 2 - myTxt.getWidth() * this.textScale / 2);
		myTxt.setY(18.95f * getVectorScale() / 2 - myTxt.getHeight() * this.textScale / 2);
		float[] transform = myTxt.requestColorTransform();
		// The sprite transform starts as a grey multiplier and is then multiplied by the light
		// transform, so the text darkens with the scene lighting.
		ColorMatrix.setMultiplier(transform, 0x777777);
		getStageModel().findColorTransform(colorTransform, this.getDistance(), "light");
		ColorMatrix.multiply(transform, this.colorTransform, null);
		myTxt.setColorTransform(transform);
	}
}
