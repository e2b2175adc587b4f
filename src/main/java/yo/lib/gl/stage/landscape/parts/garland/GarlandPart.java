/*
 * Drives a Garland effect over the part's display container: doAttach builds the garland from the
 * tuning fields, the ticker and the new-year monitor, doPlay passes play on, and stage-model
 * changes of light relight it. doDetach disposes it, so a later attach builds a fresh one.
 */
package yo.lib.gl.stage.landscape.parts.garland;

import app.color.ColorMatrix;
import engine.display.DisplayContainer;
import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The garland of the dob at the part's path: its lamps (the dob's children) blink in the new-year
 * period while it is dark, lit by the light at the part's distance.
 */
public class GarlandPart extends LandscapePart {
	/**
	 * period, offPhase and frameFraction, like the private glowAlpha and style, are copied into
	 * the garland only in doAttach, so they must be set before the part attaches to take effect.
	 */
	public float period = 3500;
	public float offPhase = 0.5f;
	public float frameFraction = 1;
	private float glowAlpha = 0.6f;
	private int style = Garland.STYLE_DYNAMIC_COLOR;
	private Garland garland;
	private final float[] ct = ColorMatrix.newIdentity();

	public GarlandPart(String path) {
		super(path);
	}

	public void setStyle(int value) {
		style = value;
	}

	public void setGlowAlpha(float value) {
		glowAlpha = value;
	}

	@Override
	protected void doAttach() {
		garland = new Garland((DisplayContainer) dob, stageModel.ticker);
		garland.period = period;
		garland.offPhase = offPhase;
		garland.frameFraction = frameFraction;
		garland.glowAlpha = glowAlpha;
		garland.setStyle(style);
		garland.setNewYearMonitor(stageModel.newYearMonitor);
		garland.setPlay(isPlay());
		updateLight();
	}

	@Override
	protected void doDetach() {
		garland.dispose();
		garland = null;
	}

	@Override
	protected void doPlay(boolean play) {
		// Play can change while the part is detached, when no garland exists.
		if (garland != null) garland.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		// The "light" type keeps full luminance, so the lamps keep their brightness whatever the
		// sun does, and only the air over myDistance tints them.
		stageModel.findColorTransform(ct, myDistance, "light");
		garland.updateLight(ct, stageModel.light.isDarkForHuman());
	}
}
