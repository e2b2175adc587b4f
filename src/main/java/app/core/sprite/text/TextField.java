/*
 * A text sprite created without a style that holds a maximum width and a color as plain values.
 * The width starts at NaN, meaning none has been set, and the color starts as 0xffffff.
 */
package app.core.sprite.text;

import engine.ui.text.TextSprite;

/**
 * A line of text in a box of the given size: the text sprite without a font style of its own.
 */
public class TextField extends TextSprite {
	public TextField() {
		super(null);
	}

	private float maxWidth = Float.NaN;
	private int textColor = 0xffffff;

	public float getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
