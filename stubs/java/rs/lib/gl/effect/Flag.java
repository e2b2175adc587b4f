/*
 * Stand-in for the waving flag effect (a GL mesh that ripples with the wind; see Renderer): a
 * sprite of the flag's texture at the given size that keeps the wind speed it is given.
 */
package rs.lib.gl.effect;

import app.sprite.BaseTexture;
import app.sprite.Sprite;
import app.sprite.Texture;

public class Flag extends Sprite {
	private final BaseTexture baseTexture;
	private float windSpeed;

	public Flag(BaseTexture texture) {
		super(new Texture(texture, null));
		baseTexture = texture;
	}

	public BaseTexture getBaseTexture() {
		return baseTexture;
	}

	public float getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(float value) {
		windSpeed = value;
	}
}
