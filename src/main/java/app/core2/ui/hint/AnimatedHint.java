/*
 * Shows a translated hint line in a box whose height is set once from the label when it is built.
 * doLayout centres the label horizontally, and start fades the whole box from alpha 0 to 1 over
 * 600 ms. doDispose cancels that tween if it is still running.
 */
package app.core2.ui.hint;

import app.core.sprite.text.TextField;
import app.core.tween.Tween;
import app.core2.App;
import app.i18n.LocaleManager;
import rs.lib.gl.util.RsBox;

/**
 * A line of hint text along the bottom of the screen that fades in when started. Its height is
 * the text's height; the screen places it.
 */
public class AnimatedHint extends RsBox {
    private final App context;
    private final TextField label = new TextField();
    private Tween fadeIn;

    public AnimatedHint(App context) {
        this.context = context;
        name = "hint";
        label.setText(LocaleManager.translate("Swipe to change time"));
        addChild(label);
        setHeight(label.getHeight());
    }

    public void start() {
        setAlpha(0);
        fadeIn = Tween.ofFloat(this, "alpha");
        fadeIn.setDuration(600);
        fadeIn.setValues(1f);
        fadeIn.start();
    }

    @Override
    protected void doLayout() {
        // Centres the label but never moves it past the left edge: a box 300 wide with a label 200
        // wide puts it at 50, while a box 150 wide puts it at 0 rather than -25.
        label.setX(Math.max(0, (getWidth() - label.getWidth()) / 2));
    }

    @Override
    protected void doDispose() {
        // Cancelling stops the tween from writing alpha on a disposed box.
        if (fadeIn != null && fadeIn.isRunning()) fadeIn.cancel();
        fadeIn = null;
        super.doDispose();
    }
}
