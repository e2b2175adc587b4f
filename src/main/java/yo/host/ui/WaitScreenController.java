/*
 * Sizes the wait screen to its stage and keeps it sized as the stage changes, until dispose.
 */
package yo.host.ui;

import app.event.Event;
import app.event.Listener;
import app.sprite.Renderer;
import engine.display.Stage;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * Keeps the app's wait screen over the whole stage of the renderer, on the GL thread.
 */
public class WaitScreenController {
    public String name;
    private final WaitScreen screen = new WaitScreen();
    private Stage stage;
    /**
     * A single listener instance is kept so that dispose removes the same object that start added.
     */
    private final Listener<Event> onStageResize = e -> layout();

    public WaitScreenController(Renderer renderer) {
    }

    public WaitScreen getScreen() {
        return screen;
    }

    /**
     * Once the screen is on the stage: it covers the stage from then on.
     */
    public void start() {
        // The screen must already be on a stage here, because the stage is used right away.
        stage = screen.getStage();
        stage.getSizeSignal().add(onStageResize);
        layout();
    }

    private void layout() {
        screen.setSize(stage.getWidth(), stage.getHeight());
    }

    public void dispose() {
        // The null check lets dispose run even when start never did.
        if (stage != null) stage.getSizeSignal().remove(onStageResize);
        stage = null;
    }
}
