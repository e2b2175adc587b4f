/*
 * Animates seven palms. On attach each palm clip is wrapped in a PalmTree and a dynamic wind model
 * is hooked whose change events push a sway force and a leaf wind speed into every palm. Light
 * changes retint all palms at distance 200, play state reaches sway animators, leaf swingers and
 * the wind model, and detach stops every palm and empties the array.
 */
package village.landscape.parts;

import engine.core.color.ColorTransformPool;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import app.event.Event;
import app.event.Listener;
import rs.lib.gl.animation.SwayAnimator;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.DynamicWindModel;

public class PalmGroup extends LandscapePart {
	private Listener<Event> windListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			PalmGroup.this.onWindChanged();
		}
	};
	private DynamicWindModel windModel = new DynamicWindModel();
	/**
	 * Starts empty so doPlay and doDetach loop over nothing before the first attach.
	 */
	private PalmTree[] palms = new PalmTree[0];

	private void updatePalms() {
		for (int i = 0; i < this.palms.length; i++) {
			PalmTree palm = this.palms[i];
			applyWind(palm.getSprite());
			// Leaves take the stage model's 2D wind speed, while the trunk force comes from the
			// wind model in applyWind.
			palm.getLeaves().setWindSpeed(this.stageModel.getWindSpeed2d());
		}
	}

	private void onWindChanged() {
		updatePalms();
	}

	private void update() {
		// One transform is filled once and shared by all seven clips.
		float[] cf = ColorTransformPool.instance.obtain().getValues();
		this.stageModel.findColorTransform(cf, 200.0f);
		DisplayContainer c = getContentContainer();
		for (int i = 0; i < 7; i++) {
			c.getChildByName("palm" + (i + 1) + "_mc").setColorTransform(cf);
		}
	}

	@Override
	protected void doAttach() {
		int i;
		this.windModel.setStageModel(this.stageModel);
		this.windModel.onChange.add(this.windListener);
		this.windModel.setPlay(isPlay());
		this.palms = new PalmTree[7];
		for (i = 0; i < 7; i++) {
			DisplayObject palmMc = getContentContainer().getChildByName("palm" + (i + 1) + "_mc");
			PalmTree palm = new PalmTree((DisplayContainer) palmMc);
			palm.getLeaves().setPlaying(isPlay());
			this.palms[i] = palm;
		}
		update();
	}

	@Override
	protected void doDetach() {
		int i;
		this.windModel.setStageModel(null);
		this.windModel.onChange.remove(this.windListener);
		for (i = 0; i < this.palms.length; i++) {
			this.palms[i].stop();
		}
		this.palms = new PalmTree[0];
	}

	@Override
	protected void doDispose() {
		this.windModel.dispose();
		this.windModel = null;
	}

	@Override
	protected void doPlay(boolean play) {
		for (int i = 0; i < this.palms.length; i++) {
			PalmTree palm = this.palms[i];
			palm.getSprite().setPlay(play);
			palm.getLeaves().setPlaying(play);
		}
		this.windModel.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			update();
		}
	}

	private void applyWind(SwayAnimator palm) {
		float dir = this.windModel.getSpeed();
		if (!Float.isNaN(dir)) {
			int mult;
			if (dir < 0.0f) {
				mult = -1;
			} else {
				mult = 1;
			}
			// Force is sign times a random 1.5 to 1.7 factor times |speed|^1.2; speed -5 gives
			// 5^1.2≈6.90, so about -10.3 to -11.7. A NaN speed sets no force.
			palm.setForce(((float) mult) * ((float) (((double) (float) ((Math.random() * ((double) 0.2f)) + 1.5d)) * Math.pow((double) Math.abs(dir), 1.2000000476837158d))));
		}
	}
}
