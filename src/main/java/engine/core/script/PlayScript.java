/*
 * Ties a script's ticking to the current thread's stage renderer, then turns every tick into a
 * call to onPrepare.
 */
package engine.core.script;

import app.core.script.Script;
import app.event.Event;
import app.sprite.ThreadStage;
import engine.display.Stage;

/**
 * A script played by the frames of the stage of the thread it starts on (the GL thread): while it
 * runs and plays, onPrepare is called at each frame, before the frame is drawn.
 */
public class PlayScript extends Script {
    @Override
    public void start() {
        // The ticker must be set before super.start(); when the thread has no stage, none is set
        // here.
        Stage stage = ThreadStage.Companion.currentStage();
        if (stage != null) setTicker(stage.getRenderer().getTicker());
        super.start();
    }

    @Override
    protected void doTick(long timeMs) {
        // The tick time is not passed on.
        onPrepare(null);
    }

    /**
     * A frame is about to be drawn; the event is the ticker's (none).
     */
    protected void onPrepare(Event event) {
    }
}
