/*
 * The swipe controller's state decides the layer's y, and each state change moves the layer and
 * asks the owner to lay out again. setTopOffset sets how much stays visible while hidden.
 * setFahrenheit makes every control below the layer lay out again. dispose unhooks and detaches
 * the controller.
 */
package app.ui.headerlocation;

import app.event.Event;
import app.event.Listener;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.gl.ui.SwipeController;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.util.RsBox;

/**
 * The layer of the HUD's panels over the stage. Its swipe controller shows it (state 0) or hides
 * it (state 1): hidden, it moves up so that only its top offset stays on the screen.
 */
public class HudLayer extends RsBox {
    private ForecastBox owner;
    private final SwipeController swipeController = new SwipeController();
    private float topOffset;
    private boolean fahrenheit;

    private final Listener<Event> onStateChange = e -> {
        updatePosition();
        owner.invalidate();
    };

    public HudLayer(ForecastBox owner) {
        this.owner = owner;
        swipeController.attach(this);
        swipeController.onStateChange.add(onStateChange);
    }

    /**
     * The unit of the panels' temperatures; a change lays the screen out again, so the panels
     * show their temperatures in it.
     */
    public void setFahrenheit(boolean value) {
        if (fahrenheit == value) return;
        fahrenheit = value;
        // The whole subtree is invalidated before the owner, so every control inside lays out
        // again in the new unit.
        invalidateAll(this);
        owner.invalidate();
    }

    private static void invalidateAll(DisplayContainer container) {
        for (DisplayObject child : container.getChildren()) {
            // UiControls get invalidateAll and other boxes get plain invalidate; the recursion
            // below reaches their children either way.
            if (child instanceof UiControl) ((UiControl) child).invalidateAll();
            else if (child instanceof RsBox) ((RsBox) child).invalidate();
            if (child instanceof DisplayContainer) invalidateAll((DisplayContainer) child);
        }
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
        // Hidden y is topOffset - height, capped at 0: with height 400 and offset 60 the layer
        // sits at -340, leaving 60 on screen; an offset of 400 or more keeps it at 0.
        setY(hidden ? Math.min(0, topOffset - getHeight()) : 0);
    }

    @Override
    protected void doLayout() {
        // A new layout can change the height, so the hidden y is worked out again.
        updatePosition();
    }

    @Override
    protected void doDispose() {
        swipeController.onStateChange.remove(onStateChange);
        swipeController.detach();
        super.doDispose();
    }
}
