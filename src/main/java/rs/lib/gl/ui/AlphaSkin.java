/*
 * Tints a white quad by its state: each setter stores a flag and recomputes the opacity from all
 * three flags together.
 */
package rs.lib.gl.ui;

import app.sprite.RootContainer;

/**
 * A button's skin: a white quad whose opacity shows the button's state. It is clear at rest,
 * faint while pressed or focused, and stronger while highlighted (the button asks to be tapped).
 */
public class AlphaSkin extends RootContainer implements IPressable {
    private static final int SKIN_COLOR = 0xffffff;
    private static final float PRESSED_ALPHA = 0.2f;
    private static final float FOCUSED_ALPHA = 0.2f;
    private static final float HIGHLIGHT_ALPHA = 0.35f;
    private boolean pressed;
    private boolean focused;
    private boolean highlighted;

    public AlphaSkin() {
        setColor(SKIN_COLOR);
        // With no state set, the alpha starts at 0, so a fresh skin is invisible.
        updateAlpha();
    }

    @Override
    public void setPressed(boolean value) {
        pressed = value;
        updateAlpha();
    }

    public void setFocused(boolean value) {
        focused = value;
        updateAlpha();
    }

    public void startHighlight() {
        highlighted = true;
        updateAlpha();
    }

    public void stopHighlight() {
        highlighted = false;
        updateAlpha();
    }

    private void updateAlpha() {
        // The strongest active state wins. Pressed and highlighted together give 0.35, and pressed
        // with focused stays at 0.2.
        float alpha = 0;
        if (pressed) alpha = PRESSED_ALPHA;
        if (focused) alpha = Math.max(alpha, FOCUSED_ALPHA);
        if (highlighted) alpha = Math.max(alpha, HIGHLIGHT_ALPHA);
        setAlpha(alpha);
    }
}
