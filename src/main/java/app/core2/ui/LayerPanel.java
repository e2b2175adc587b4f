/*
 * Adds one named DisplayContainer on top of the stage's children in start, then removes and
 * disposes it in dispose. start does nothing when a layer already exists or there is no stage, so
 * repeated calls add only one layer.
 */
package app.core2.ui;

import app.core2.App;
import engine.display.DisplayContainer;
import engine.display.Stage;

/**
 * The top layer of the stage, over the screen, for what must show above the HUD. start() puts
 * it on the stage, dispose() takes it off.
 */
public class LayerPanel {
    private final App context;
    private final Stage stage;
    private DisplayContainer layer;

    public LayerPanel(App context, Stage stage) {
        this.context = context;
        this.stage = stage;
    }

    public void start() {
        if (layer != null || stage == null) return;
        layer = new DisplayContainer();
        layer.name = "layerPanel";
        stage.addChild(layer);
    }

    public void dispose() {
        if (layer == null) return;
        // The layer is taken off whatever parent it has at this point.
        if (layer.parent != null) layer.parent.removeChild(layer);
        layer.dispose();
        layer = null;
    }
}
