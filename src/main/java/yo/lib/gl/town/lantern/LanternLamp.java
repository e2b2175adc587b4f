/*
 * Drives one lamp of a Lantern. The constructor moves the container by dx and starts a
 * SwayAnimator on it; update recolours the lamp from the lantern's stage model. Every child except
 * the "light" child and the egg takes the lantern colour, and the light shows only in the dark,
 * tinted with the air colour. An egg assigned to the lamp is moved into the container on the next
 * update.
 */
package yo.lib.gl.town.lantern;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.gl.animation.SwayAnimator;
import yo.lib.gl.effects.eggHunt.Egg;

/**
 * One lamp of a lantern, hanging at dx from its post: it sways on its stick as the wind bends it
 * (stick's force, in degrees), and its light ("light" of the lamp's art) shines in the dark. An
 * egg given to it hangs under the lamp.
 */
public class LanternLamp {
	public final SwayAnimator stick;
	public Egg egg;
	private final Lantern lantern;
	private final DisplayContainer container;

	public LanternLamp(Lantern lantern, DisplayContainer container, float dx) {
		this.lantern = lantern;
		this.container = container;
		container.setX(dx);
		stick = new SwayAnimator(container);
		stick.setPeriod(2);
		stick.setDamping(0.5f);
		stick.setPlay(true);
	}

	/**
	 * ct is the colour of the lantern at its distance, airCt that of a light there.
	 */
	public void update(float[] ct, float[] airCt) {
		// Adds the egg only when it sits under another parent, so repeated updates don't add it
		// again.
		if (egg != null && egg.parent != container) container.addChild(egg);
		DisplayObject light = container.getChildByName("light");
		for (DisplayObject child : container.getChildren()) {
			if (child != light && child != egg) child.setColorTransform(ct);
		}
		boolean dark = lantern.getStageModel().light.isDarkForHuman();
		light.setVisible(dark);
		// The air colour is applied only while the light is visible.
		if (dark) light.setColorTransform(airCt);
	}

	public void dispose() {
		// Disposes only the sway animator.
		stick.dispose();
	}
}
