/*
 * Pairs a base texture with a sub-rectangle of it; a null frame is filled lazily with the full
 * base texture size once that size is known.
 */
package app.sprite;

import engine.display.Rectangle;

public final class Texture {
	private BaseTexture baseTexture;
	private Rectangle frame;

	public Texture(BaseTexture baseTexture, Rectangle frame) {
		super();
		this.baseTexture = baseTexture;
		this.frame = frame;
	}

	public final BaseTexture getBaseTexture() {
		return baseTexture;
	}

	public final Rectangle getFrame() {
		if (frame == null) {
			final int w = baseTexture.getWidth();
			final int h = baseTexture.getHeight();
			// -1 marks an unknown size; the frame stays null and the next call tries again.
			if (w != -1 && h != -1) frame = new Rectangle(0, 0, w, h);
		}
		return frame;
	}
}
