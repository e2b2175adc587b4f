/*
 * Holds one stage's UI theme, font styles, density bucket and focus manager. HUD controls read
 * their colours from the theme through getColor and getAlpha. setTheme dispatches onChange so
 * listeners read the colours again. The focus manager lives as long as this object, and dispose
 * only clears its focused control.
 */
package app.core.engine.view.camera;

import app.event.Event;
import app.signal.Signal;
import engine.display.Stage;
import engine.lib.core.ui.text.FontStyles;
import rs.lib.gl.ui.FocusManager;
import rs.lib.gl.ui.RsThemeImpl;
import rs.lib.gl.ui.UiTheme;

/**
 * The stage's scale of pixels per density-independent point, with the UI theme and the focus
 * manager of its controls.
 */
public class Density {
	protected final Stage stage;
	private final FocusManager focusManager;
	private UiTheme theme;
	private final float scale = 1;

	/**
	 * Dispatched when the theme changes; the controls then read their colours again.
	 */
	public final Signal<Event> onChange = new Signal<>();

	public Density(Stage stage) {
		this.stage = stage;
		focusManager = new FocusManager();
	}

	public final FocusManager getFocusManager() {
		return focusManager;
	}

	public final UiTheme getTheme() {
		return theme;
	}

	public final float getScale() {
		return scale;
	}

	public void dispose() {
		// Only focus is cleared; the theme and font styles stay set.
		focusManager.setFocusedControl(null);
	}

	public final void setTheme(UiTheme value) {
		theme = value;
		// Dispatches even when the same theme is set again, and always with a null event, so
		// listeners must not read the event.
		onChange.dispatch(null);
	}

	/**
	 * The colour of a style key of the HUD (for example "color"). The theme has one colour for the
	 * HUD's text and icons, which every key gives; white without a theme.
	 */
	public int getColor(String key) {
		// The key is not consulted, so every key gives the same colour. A theme that is not an
		// RsThemeImpl also gets white. The value carries RGB only; opacity comes separately from
		// getAlpha.
		return theme instanceof RsThemeImpl ? ((RsThemeImpl) theme).textColor : 0xffffff;
	}

	/**
	 * The opacity of a style key of the HUD (for example "alpha"): the theme's text alpha.
	 */
	public float getAlpha(String key) {
		return theme instanceof RsThemeImpl ? ((RsThemeImpl) theme).textAlpha : 1;
	}

	private FontStyles fontStyles;

	public final FontStyles getFontStyles() {
		return fontStyles;
	}

	public final void setFontStyles(FontStyles value) {
		fontStyles = value;
	}

	private int dpiId = 1;

	/**
	 * The density bucket of the stage's UI (support.core.DensityBuckets).
	 */
	public final int getDpiId() {
		return dpiId;
	}

	public final void setDpiId(int value) {
		dpiId = value;
	}
}
