/*
 * The box keeps one Landscape as its child. doLayout sizes it to the whole box, and
 * selectLandscape replaces it, disposing the old one and announcing the change. On being added to
 * a stage, the box gives the model the renderer's ticker unless the model already has one, and
 * reads the medium font style. The TextureController is made on first request from the stage's
 * renderer.
 */
package yo.lib.gl.stage;

import app.event.Event;
import app.event.Signal;
import app.sound.SoundPlayer;
import app.sprite.Renderer;
import engine.lib.core.ui.text.FontStyles;
import rs.lib.gl.util.RsBox;
import stage.text.FontInfo;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The box of the scene on the stage: it shows one landscape at a time over its whole size, for
 * the stage model's location and moment. On the stage it gives the model the renderer's ticker.
 */
public class YoStage extends RsBox {
	public boolean landscapePreview;
	/**
	 * The stage density's medium text style, taken when the box is added to the stage.
	 */
	public FontInfo mediumFontStyle;
	private final YoStageModel stageModel;
	private Landscape landscape;
	private TextureController textureController;
	/**
	 * Dispatched when another landscape is selected.
	 */
	public final Signal<Event> onLandscapeChange = new Signal<>();
	private int hudDisclosureY;

	public YoStage(YoStageModel stageModel) {
		this.stageModel = stageModel;
		// Touches pass through to the landscape's tappable things (the clock, the train).
		setInteractive(true);
	}

	public final YoStageModel getStageModel() {
		return stageModel;
	}

	public final Landscape getLandscape() {
		return landscape;
	}

	/**
	 * The stage model's sound player, null without sound.
	 */
	public final SoundPlayer getSoundPool() {
		return stageModel.soundManager;
	}

	public final TextureController getTextureController() {
		// Built on the first call from the stage's renderer, so it is asked for only once the box
		// is on a stage.
		if (textureController == null) textureController = new TextureController(getRenderer());
		return textureController;
	}

	public final Renderer getRenderer() {
		return getStage().getRenderer();
	}

	/**
	 * The landscape before is disposed.
	 */
	public void selectLandscape(Landscape value) {
		// Selecting the current landscape again does nothing and sends no signal.
		if (landscape == value) return;
		if (landscape != null) landscape.dispose();
		landscape = value;
		// A null value only disposes the old landscape; the signal is still sent.
		if (value != null) {
			addChild(value);
			// Marks the box for a new layout, in which doLayout sizes the new landscape.
			invalidate();
		}
		onLandscapeChange.dispatch(null);
	}

	/**
	 * The y on the stage down to which the HUD uncovers the scene when it is shown.
	 */
	public final int getHudDisclosureY() {
		return hudDisclosureY;
	}

	public final void setHudDisclosureY(int value) {
		hudDisclosureY = value;
	}

	@Override
	public void doStageAdded() {
		// A ticker the model already has is kept.
		if (stageModel.ticker == null) stageModel.ticker = getRenderer().getTicker();
		FontStyles fontStyles = getStage().getCamera().getFontStyles();
		// Without font styles, the previous medium style stays.
		if (fontStyles != null) mediumFontStyle = fontStyles.getMediumFontStyle();
		super.doStageAdded();
	}

	@Override
	protected void doLayout() {
		if (landscape != null) landscape.setBounds(0, 0, getWidth(), getHeight());
	}

	@Override
	protected void doDispose() {
		// The landscape is disposed before the base disposal, and the reference is cleared so
		// getLandscape returns null afterward.
		if (landscape != null) landscape.dispose();
		landscape = null;
		super.doDispose();
	}
}
