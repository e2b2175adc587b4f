/*
 * Stand-in for the renderer's text sprite (see app.sprite.Renderer): a line of text in a font
 * style. No glyphs are drawn; the text is measured with Android's Paint in the style's font and
 * size, so that its width and height are those of the drawn line.
 */
package engine.ui.text;

import android.graphics.Paint;
import android.graphics.Typeface;

import app.sprite.Sprite;
import engine.display.DisplayContainer;
import stage.text.FontInfo;

public class TextSprite extends DisplayContainer {
	private FontInfo fontStyle;
	private String text = "";
	private float width;
	private float height;
	private float textScale = 1;
	private int filtering = Sprite.FILTER_DEFAULT;

	public TextSprite(FontInfo fontStyle) {
		this.fontStyle = fontStyle;
		measure();
	}

	/**
	 * The line is measured again in the new style.
	 */
	public void setFontStyle(FontInfo value) {
		fontStyle = value;
		measure();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		measure();
	}

	/**
	 * The width of the line in the sprite's own units.
	 */
	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	/**
	 * The height of the line: the font's size.
	 */
	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	/**
	 * How many texture pixels a unit of the text gets when the glyphs are drawn; the size stays.
	 */
	public void setTextScale(float value) {
		textScale = value;
	}

	public void setFiltering(int value) {
		filtering = value;
	}

	private void measure() {
		if (fontStyle == null) return;
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create(fontStyle.getFontName(), Typeface.NORMAL));
		paint.setTextSize(fontStyle.getSize());
		width = text == null ? 0 : paint.measureText(text);
		height = fontStyle.getSize();
	}
}
