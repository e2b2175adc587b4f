/*
 * Holds the stage it was created for, and subclasses read it through the protected field.
 */
package engine.display;

/**
 * Takes the touches for a stage; app.sprite.InteractionManagerImpl routes them to the display
 * objects.
 */
public class StageController {
	protected final Stage stage;

	public StageController(Stage stage) {
		this.stage = stage;
	}

	public final Stage getStage() {
		return stage;
	}
}
