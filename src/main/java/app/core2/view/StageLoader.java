/*
 * Implements StageHost in two steps. init builds the stage model from the app's moment model, its
 * role and a SoundPlayer over the app's sound manager, creates the YoStage and adds it at index 0
 * of the GL stage. start adds it to the stage holder's canvas and invalidates the canvas. init
 * must come before start and dispose, which use the fields it sets.
 */
package app.core2.view;

import app.core2.App;
import app.sound.SoundPlayer;
import yo.host.ui.StageHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * Builds the app's YoStage on the GL thread for the moment model of the app's location, on the
 * stage under everything so that its art loads with the stage's renderer (init), and puts it into
 * the stage holder's canvas (start). The canvas then owns the YoStage.
 */
public class StageLoader implements StageHost {
    private final App app;
    private YoStageModel stageModel;
    private YoStage stage;

    public StageLoader(App app) {
        this.app = app;
    }

    @Override
    public void init() {
        stageModel = new YoStageModel(app.getModel().getMomentModel());
        stageModel.appRole = app.getRole();
        // The scene's sounds (taps, doors, the clock's bell) play through the stage model's player.
        stageModel.soundManager = new SoundPlayer(app.getSoundManager());
        stage = new YoStage(stageModel);
        stage.name = "YoStage";
        app.getStageHolder().getStage().addChildAt(stage, 0);
    }

    @Override
    public void start() {
        app.getStageHolder().canvas.addChild(stage);
        // Invalidating makes the canvas lay out again, and Canvas.doLayout sizes the YoStage once
        // it is the canvas's child.
        app.getStageHolder().canvas.invalidate();
    }

    @Override
    public YoStage getStage() {
        return stage;
    }

    @Override
    public void dispose() {
        // Releases the SoundPlayer made in init, reached through the model, before the model
        // itself is disposed.
        stageModel.soundManager.release();
        stageModel.dispose();
        stageModel = null;
        // The YoStage is not disposed here; only the reference is dropped.
        stage = null;
    }
}
