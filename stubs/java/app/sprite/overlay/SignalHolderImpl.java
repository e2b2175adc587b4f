/*
 * Stand-in for the GL overlay of a stage (see app.sprite.Renderer): it draws nothing; its signal
 * is the stage's overlay signal.
 */
package app.sprite.overlay;

import app.sprite.Renderer;
import stage.text.SignalHolder;

public class SignalHolderImpl extends SignalHolder {
	public SignalHolderImpl(Renderer renderer) {
	}
}
