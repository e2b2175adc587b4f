/*
 * Puts a Canvas box at the bottom of the stage, sized to the stage and resized whenever the
 * stage's size signal fires, and lets that canvas size the YoStage it holds. createCanvas must run
 * once the stage exists, since it reads getStage() and adds a listener to it. dispose disposes the
 * screen first, then removes that listener and disposes the canvas. stageView and disposeScreen
 * come from ViewController.
 */
package app.core2.stage;

import app.core2.App;
import app.debug.ViewController;
import app.event.Event;
import app.event.Listener;
import engine.display.Stage;
import rs.lib.gl.util.RsBox;
import yo.lib.gl.stage.YoStage;

/**
 * Owns the stage view and what the app shows on its stage: the canvas with the scene (the
 * YoStage) over the whole stage, and the wait screen over it while the app loads.
 */
public class StageHolder extends ViewController {
    public Canvas canvas;

    /**
     * The box of the scene, at the bottom of the root view and as large as the stage. It sizes
     * the scene while it holds it; once a screen controller takes the scene, the screen lays it out.
     */
    public static class Canvas extends RsBox {
        public YoStage yoStage;

        @Override
        protected void doLayout() {
            // Only while the YoStage is a direct child of this canvas does the canvas size it;
            // once it has another parent, that parent owns its layout.
            if (yoStage != null && yoStage.parent == this) yoStage.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Kept as a field so that dispose can remove the same listener instance that createCanvas
     * added.
     */
    private final Listener<Event> onStageResize = e -> updateCanvasSize();

    public StageHolder(App context) {
        super(context);
    }

    /**
     * On the GL thread, once the stage exists.
     */
    public void createCanvas() {
        canvas = new Canvas();
        canvas.name = "canvas";
        Stage stage = getStage();
        // Index 0 puts the canvas under every other child of the stage.
        stage.addChildAt(canvas, 0);
        stage.getSizeSignal().add(onStageResize);
        // Sizes the canvas now rather than waiting for the next size change.
        updateCanvasSize();
    }

    private void updateCanvasSize() {
        Stage stage = getStage();
        canvas.setSize(stage.getWidth(), stage.getHeight());
    }

    /**
     * Null before the surface is created.
     */
    public Stage getStage() {
        return stageView == null ? null : stageView.getStage();
    }

    public void dispose() {
        Stage stage = getStage();
        // The screen before the canvas: its time bar's listeners are on the canvas's scene.
        if (stageView != null) {
            disposeScreen();
        }
        if (canvas != null) {
            // Removing the listener first means no later resize reaches the disposed canvas.
            stage.getSizeSignal().remove(onStageResize);
            canvas.dispose();
            // Nulling the field makes a second dispose skip this block.
            canvas = null;
        }
    }
}
