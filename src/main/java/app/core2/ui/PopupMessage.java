/*
 * Builds the popup from a label over a plate, both children of this container. start measures the
 * label, sizes and places the plate around it, adds the popup to the host and schedules finish on
 * the current dispatch queue. Colour, alpha, anchor, paddings, duration and the label's text must
 * be set before start, since start reads them only once.
 */
package app.core2.ui;

import app.core.sprite.text.TextField;
import app.core.support.thread.DispatchQueueRegistry;
import app.event.Event;
import app.event.Signal;
import app.sprite.RootContainer;
import engine.display.DisplayContainer;
import engine.lib.core.ui.text.FontStyles;
import kotlin.Unit;

/**
 * A text on a coloured plate, shown in its parent at (x, y) for a while: start() adds it, and
 * after the duration it removes itself and dispatches onFinish. The anchor says which point of
 * the plate is at (x, y); the paddings are in multiples of the text height.
 */
public class PopupMessage extends DisplayContainer {
    public static final int ANCHOR_CENTER = 0;
    public static final int ANCHOR_TOP = 1;

    public final Signal<Event> onFinish = new Signal<>();
    public int backgroundColor = 0x000000;
    public float backgroundAlpha = 0.6f;
    private final DisplayContainer host;
    private final TextField label = new TextField();
    private final RootContainer plate = new RootContainer();
    private int anchor = ANCHOR_CENTER;
    private float horizontalPadding;
    private float verticalPadding;
    private long duration = 3000;
    private boolean finished;

    public PopupMessage(FontStyles fonts, DisplayContainer host) {
        this.host = host;
        // The plate is added first so that the label draws over it.
        addChild(plate);
        addChild(label);
    }

    public TextField getLabel() {
        return label;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setHorizontalPadding(float value) {
        horizontalPadding = value;
    }

    public void setVerticalPadding(float value) {
        verticalPadding = value;
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    public void start() {
        float th = label.getHeight();
        // Paddings scale with the text height: a label 100 wide and 20 high with horizontal
        // padding 0.5 gets a plate 100 + 2 × 0.5 × 20 = 120 wide.
        float w = label.getWidth() + 2 * horizontalPadding * th;
        float h = th + 2 * verticalPadding * th;
        plate.setColor(backgroundColor);
        plate.setAlpha(backgroundAlpha);
        plate.setSize(w, h);
        // The plate is centred horizontally on the popup's origin; with ANCHOR_TOP its top edge
        // sits at the origin, otherwise it is centred vertically as well.
        plate.setX(-w / 2);
        plate.setY(anchor == ANCHOR_TOP ? 0 : -h / 2);
        // The label sits inside the plate, offset by the same paddings in text heights.
        label.setX(plate.getX() + horizontalPadding * th);
        label.setY(plate.getY() + verticalPadding * th);
        host.addChild(this);
        // Returns Unit.INSTANCE, as the posted block is a Kotlin-style function returning Unit.
        DispatchQueueRegistry.getCurrent().postDelayed(() -> {
            finish();
            return Unit.INSTANCE;
        }, duration);
    }

    private void finish() {
        // The flag makes finish run only once, even if it is called again.
        if (finished) return;
        finished = true;
        if (parent != null) parent.removeChild(this);
        onFinish.dispatch(null);
        dispose();
    }
}
