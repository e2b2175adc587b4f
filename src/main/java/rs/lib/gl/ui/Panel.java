/*
 * A padded frame around one LayoutItem with a coloured background. Layout validates the content
 * first, offsets it by the padding, and sizes the panel and its skin to the content plus padding
 * on both sides. A motion listener keeps hit current, and setPressed swaps the skin's colour.
 */
package rs.lib.gl.ui;

import app.event.Event;
import app.event.Listener;
import app.sprite.MotionEventWrapper;
import app.sprite.RootContainer;
import engine.display.DisplayObject;
import engine.display.Point2;

/**
 * A control holding one content item over a skin. isHit tells whether the current touch is over
 * the panel; subclasses press it (setPressed).
 */
public class Panel extends UiControl {
    private static final int SKIN_COLOR = 0x1e2d3c;
    private static final int SKIN_PRESSED_COLOR = 0x3c5a78;
    protected final LayoutItem content;
    protected DisplayObject mySkin;
    protected boolean myIsPressed;
    private boolean hit;
    private float padding = 6;
    /**
     * Reused for every touch, so no point is allocated per motion event.
     */
    private final Point2 point = new Point2();

    private final Listener<Event> onTouch = event -> {
        MotionEventWrapper e = (MotionEventWrapper) event;
        point.x = e.getX();
        point.y = e.getY();
        // Converted in place from global to local coordinates, because hitTest works in this
        // panel's own space.
        globalToLocal(point, point);
        hit = hitTest(point.x, point.y);
    };

    public Panel(LayoutItem content) {
        this.content = content;
        RootContainer skin = new RootContainer();
        skin.setColor(SKIN_COLOR);
        mySkin = skin;
        addChild(skin);
        addChild(content);
        onMotion.add(onTouch);
    }

    public LayoutItem getContent() {
        return content;
    }

    public boolean isHit() {
        return hit;
    }

    public void setPressed(boolean value) {
        myIsPressed = value;
        mySkin.setColor(value ? SKIN_PRESSED_COLOR : SKIN_COLOR);
    }

    @Override
    protected void doLayout() {
        // Validated first, so its width and height are current before the panel's size is derived
        // from them.
        content.validate();
        content.setX(padding);
        content.setY(padding);
        // With the default padding of 6, content 100 by 40 gives a panel 112 by 52.
        setSizeInternal(content.getWidth() + padding * 2, content.getHeight() + padding * 2, false);
        // Only a RootContainer skin has a size to set here; a skin of another type assigned by a
        // subclass is left as it is.
        if (mySkin instanceof RootContainer) ((RootContainer) mySkin).setSize(getWidth(), getHeight());
    }
}
