/*
 * A base holder tied to the one stage passed at construction. getStage returns that stage, and
 * dispose does nothing at this level.
 */
package app.core.engine.view.layer;

import engine.display.Stage;

/**
 * A helper attached to one stage for the stage's life (rs.lib.gl.util.RsBoxManager lays out the
 * boxes).
 */
public class StageManager {
	private final Stage stage;

	public StageManager(Stage stage) {
		this.stage = stage;
	}

	public final Stage getStage() {
		return stage;
	}

	public void dispose() {
	}
}
