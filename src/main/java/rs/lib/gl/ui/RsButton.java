/*
 * A button that stacks a default AlphaSkin beneath one content control. Each motion event is
 * converted to local coordinates to update hit. Pressed and focused state are forwarded to the
 * skin, and doInit gives subclasses a hook that runs after the base initialisation. Layout sizes
 * the button from the validated content and stretches the skin to match.
 */
package rs.lib.gl.ui;

import app.event.Event;
import app.event.Listener;
import app.signal.Signal;
import app.sprite.MotionEventWrapper;
import engine.display.Point2;

/**
 * A button of one content control over its skin (an AlphaSkin that fills the button). The
 * content sits at the left, centred vertically; the button is as large as the content unless its
 * size or minimum size is set. isHit tells whether the current touch is over the button;
 * subclasses press it (setPressed) and dispatch onClick for their action.
 */
public class RsButton extends UiControl implements IPressable {
    public final Signal<Event> onClick = new Signal<>();
    private final UiControl content;
    /**
     * Added first in the constructor, so it is drawn under the content.
     */
    private final AlphaSkin defaultSkin = new AlphaSkin();
    private boolean hit;
    private final Point2 point = new Point2();

    private final Listener<Event> onTouch = event -> {
        MotionEventWrapper e = (MotionEventWrapper) event;
        point.x = e.getX();
        point.y = e.getY();
        globalToLocal(point, point);
        // Updated on every motion event, so it reflects the latest touch position and not only
        // where the touch began.
        hit = hitTest(point.x, point.y);
    };

    public RsButton(UiControl content) {
        this.content = content;
        addChild(defaultSkin);
        addChild(content);
        onMotion.add(onTouch);
    }

    public UiControl getContent() {
        return content;
    }

    public AlphaSkin getDefaultSkin() {
        return defaultSkin;
    }

    public boolean isHit() {
        return hit;
    }

    @Override
    public void setPressed(boolean value) {
        defaultSkin.setPressed(value);
    }

    @Override
    public void setFocused(boolean value) {
        super.setFocused(value);
        // The skin mirrors focus as well as press state, after the base class has handled the
        // change.
        defaultSkin.setFocused(value);
    }

    /**
     * Runs once, when the button is first on a stage, after its children were added.
     */
    protected void doAfterChildrenAdded() {
    }

    @Override
    protected void doInit() {
        super.doInit();
        // Runs after super.doInit(), so the hook sees the base initialisation already done.
        doAfterChildrenAdded();
    }

    @Override
    protected void doLayout() {
        content.validate();
        setSizeInternal(content.getWidth(), content.getHeight(), false);
        content.setX(0);
        // Uses getHeight() after setSizeInternal, so the content is centred in whatever height the
        // base class settles on: a height of 48 with content 30 high puts it at y 9.
        content.setY((getHeight() - content.getHeight()) / 2);
        // The skin is resized last, to the button's final size.
        defaultSkin.setSize(getWidth(), getHeight());
    }
}
