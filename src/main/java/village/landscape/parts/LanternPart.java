/*
 * Tints a lantern's body clip for its distance and shows its light clip only when the stage is
 * dark for a human, refreshing on attach and on any full or light change. Both clips must exist in
 * the content, since neither lookup is null-checked.
 */
package village.landscape.parts;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {
	public LanternPart(String name) {
		super(name);
	}

	private void update() {
		boolean light = this.stageModel.light.isDarkForHuman();
		DisplayContainer contentContainer = getContentContainer();
		DisplayObject body = contentContainer.getChildByName("body_mc");
		DisplayObject glow = contentContainer.getChildByName("light_mc");
		setDistanceColorTransform(body, 200.0f, "ground");
		glow.setVisible(light);
		if (light) {
			setDistanceColorTransform(glow, 200.0f, "light");
		}
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			update();
		}
	}
}
