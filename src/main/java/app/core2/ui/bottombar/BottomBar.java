/*
 * A box named infoBar whose only child is a black plate at half alpha. doLayout stretches the
 * plate over the box's current width and height, so resizing the box and laying it out again
 * resizes the plate as well.
 */
package app.core2.ui.bottombar;

import app.sprite.RootContainer;
import app.ui.headerlocation.ForecastBox;
import rs.lib.gl.util.RsBox;

/**
 * The info bar along the bottom of the screen: a dark plate as large as the bar. The screen sets
 * its size and decides when it shows (its licence and promo conditions). A fixed bar keeps the
 * height it was given.
 */
public class BottomBar extends RsBox {
    private final RootContainer plate = new RootContainer();
    private boolean fixed;

    public BottomBar(ForecastBox screen) {
        name = "infoBar";
        plate.setColor(0x000000);
        plate.setAlpha(0.5f);
        addChild(plate);
    }

    public void setFixed(boolean value) {
        fixed = value;
    }

    @Override
    protected void doLayout() {
        plate.setSize(getWidth(), getHeight());
    }
}
