/*
 * Stand-in for a display object that draws itself with its own GL program (see
 * app.sprite.Renderer): the stand-in renderer never draws, so doInit and doRender are not called
 * and no texture is bound.
 */
package app.core.sprite;

import app.sprite.BaseTexture;
import engine.display.DisplayObject;

public abstract class EffectBase extends DisplayObject {
	public abstract void doInit();

	public abstract void doRender(float[] mvMatrix);

	protected boolean bindBaseTexture(BaseTexture texture, int unit) {
		return false;
	}
}
