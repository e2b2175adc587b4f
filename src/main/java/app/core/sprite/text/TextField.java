package app.core.sprite.text;

import engine.display.DisplayContainer;

/**
 * A line of text in a box of the given size.
 */
public class TextField extends DisplayContainer {
	private String text = "";
	private float width;
	private float height;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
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
