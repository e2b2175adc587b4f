package app.core.sprite.text;

import engine.ui.text.TextSprite;

/**
 * A line of text in a box of the given size: the text sprite without a font style of its own.
 */
public class TextField extends TextSprite {
	public TextField() {
		super(null);
	}
}
