package app.ui.headerlocation;

import app.event.Event;
import app.event.Listener;
import rs.lib.gl.ui.SwipeController;
import rs.lib.gl.util.RsBox;

/**
 * The layer of the HUD's panels over the stage. Its swipe controller shows it (state 0) or hides
 * it (state 1): hidden, it moves up so that only its top offset stays on the screen.
 */
public class HudLayer extends RsBox {
    private ForecastBox owner;
    private final SwipeController swipeController = new SwipeController();
    private float topOffset;

    private final Listener<Event> onStateChange = e -> {
        updatePosition();
        owner.invalidate();
    };

    public HudLayer(ForecastBox owner) {
        this.owner = owner;
        swipeController.attach(this);
        swipeController.onStateChange.add(onStateChange);
    }

    public SwipeController getSwipeController() {
        return swipeController;
    }

    public void hide() {
        swipeController.setState(SwipeController.STATE_HIDDEN);
    }

    public void setTopOffset(float value) {
        topOffset = value;
        updatePosition();
    }

    public void setSwipeEnabled(boolean value) {
        swipeController.setEnabled(value);
    }

    private void updatePosition() {
        boolean hidden = swipeController.getState() == SwipeController.STATE_HIDDEN;
        setY(hidden ? Math.min(0, topOffset - getHeight()) : 0);
    }

    @Override
    protected void doLayout() {
        updatePosition();
    }

    @Override
    protected void doDispose() {
        swipeController.onStateChange.remove(onStateChange);
        swipeController.detach();
        super.doDispose();
    }
}
