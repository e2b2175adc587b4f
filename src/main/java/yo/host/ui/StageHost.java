/*
 * The contract for whatever owns the scene's stage, with dispose to release it.
 */
package yo.host.ui;

import yo.lib.gl.stage.YoStage;

/**
 * What holds the scene's YoStage for the app: built by init on the GL thread, shown from start.
 */
public interface StageHost {
    void init();

    void start();

    YoStage getStage();

    void dispose();
}
