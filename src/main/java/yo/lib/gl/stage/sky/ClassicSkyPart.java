/*
 * Fills the view with a RootContainer sized to it and tints it through its colour transform.
 * doAttach lays out and then updates, and later light or weather changes recolour it.
 */
package yo.lib.gl.stage.sky;

import app.color.ColorMatrix;
import app.sprite.RootContainer;
import engine.display.DisplayObject;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The sky behind the land: one colour over the whole view, blue under a clear sky and grey under
 * a cloudy one, as bright as the light of the sun's height.
 */
public class ClassicSkyPart extends LandscapePart {
	private static final int CLEAR_COLOR = 0x5B9BD5;
	private static final int CLOUDY_COLOR = 0x9AA3AB;

	public ClassicSkyPart(String path) {
		super(path);
	}

	@Override
	protected DisplayObject doCreateDob() {
		return new RootContainer();
	}

	@Override
	protected void doAttach() {
		doLayout();
		update();
	}

	@Override
	protected void doLayout() {
		((RootContainer) dob).setSize(getView().getWidth(), getView().getHeight());
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.weather) update();
	}

	private void update() {
		String clouds = stageModel.getWeather().sky.clouds.getValue();
		// Only the "overcast" and "mostlyCloudy" cloud values count as cloudy; any other value, or
		// none, gives the clear colour.
		boolean cloudy = "overcast".equals(clouds) || "mostlyCloudy".equals(clouds);
		float[] ct = dob.requestColorTransform();
		ColorMatrix.setMultiplier(ct, cloudy ? CLOUDY_COLOR : CLEAR_COLOR);
		float luminance = stageModel.light.findAmbientLightLuminance();
		// Only the first three entries set by setMultiplier are scaled; at a luminance of 0.575
		// each drops to 57.5% of its value.
		for (int i = 0; i < 3; i++) {
			ct[i] *= luminance;
		}
		dob.applyColorTransform();
	}
}
