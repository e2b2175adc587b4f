/*
 * Builds and lays out the phone screen: the stage, with a HUD layer holding the header, forecast
 * panel, time bar, time indicator, inspector folder, buttons and prompts. createLayers creates the
 * controllers and their views, then queues unit setup and an options listener on the system
 * dispatcher. Each doLayout pass decides visibility from portrait state, layoutMode and UI
 * settings, then stacks elements from the top with a running y. It tracks separate left and right
 * column bottoms and a pivotY that becomes the HUD layer height. doBeforeChildrenDispose releases
 * the controllers and listeners before the superclass disposes children.
 */
package yo.lib.gl.phone;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.gl.util.RsBox;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.LayoutItem;
import rs.lib.gl.ui.UiControl;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.i18n.LocaleManager;
import app.event.Event;
import app.event.Listener;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import app.core.engine.view.camera.Density;
import app.sprite.Sprite;
import app.core2.App;
import app.location.LocationSession;
import app.core2.stage.StageHolder;
import app.core2.ui.InspectorController;
import app.core2.ui.bottombar.BottomBar;
import app.core2.ui.hint.AnimatedHint;
import app.ui.headerlocation.ActionBarController;
import app.ui.headerlocation.SearchHintButton;
import app.ui.headerlocation.SunPanel;
import app.ui.headerlocation.ClockPanel;
import app.ui.headerlocation.ExtraPanel;
import app.ui.headerlocation.ForecastTimeBarView;
import app.ui.headerlocation.ForecastTimeIndicatorView;
import app.ui.headerlocation.AlarmPromptView;
import app.ui.headerlocation.ForecastBoxView;
import app.ui.headerlocation.ForecastBox;
import app.ui.headerlocation.ForecastController;
import app.ui.headerlocation.HeaderView;
import app.ui.headerlocation.HeaderController;
import app.ui.headerlocation.HudLayer;
import app.ui.headerlocation.AlertController;
import app.res.ui.UiAssets;
import yo.activity.MainFragment;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.settings.UiSettings2;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;
import support.lib.unit.UnitManager;

/**
 * Spreads screen important components and controllers over the screen
 * makes UI layout and arrangement
 */
public class PhoneScreenController extends ForecastBox {

	/**
	 * Created lazily in doLayout only for landscape, role other than 2 and layoutMode 0;
	 * afterwards it is hidden rather than removed when those conditions fail.
	 */
	private ActionButton menuButton;
	/**
	 * Runs on every options change and does nothing once disposed; applyUnits queues its header
	 * update before invalidate is queued on the same thread controller.
	 */
	private Listener<Object> settingsListener = event -> {
		if (isDisposed()) return;

		applyUnits();
		getThreadController().post(() -> {
			invalidate();
			return null;
		});
	};
	/**
	 * Hops to the system dispatcher before reaching the fragment, and does nothing if no
	 * MainFragment is attached at that moment.
	 */
	private Listener<Event> menuListener = it -> {
		RsSystemContext.getInstance().dispatcher.post(() -> {
			MainFragment act = (MainFragment) context.getFragment();
			if (act == null) return null;
			act.getWallpaperController().open();
			return null;
		});
	};

	public PhoneScreenController(App context) {
		super(context);
	}

	/**
	 * Reads the unit system on the calling thread, then applies it to the HUD on the thread
	 * controller, skipping the update if disposal happened in between.
	 */
	private void applyUnits() {
		boolean isFahrenheit = UnitManager.getInstance().getUnitSystem().isFahrenheit();
		getThreadController().post(() -> {
			if (isDisposed()) return null;
			headerPanel.setFahrenheit(isFahrenheit);
			return null;
		});
	}

	@Override
	protected void createLayers() {
		// The stage becomes the first child and the HUD layer the second, so every HUD element is
		// added after the stage.
		addChild(stage);
		headerPanel = new HudLayer(this);
		headerPanel.name = "hud";
		addChild(headerPanel);

		settings = new HeaderController(context);
		topBar = new ForecastController(context);
		timeBarController = new ForecastTimeBarView(context);
		indicator = new ForecastTimeIndicatorView(this);
		expandable = new InspectorController(this);
		weatherBackground = new AlertController(this);
		dayPanel = new ActionBarController(this);
		hudPanel = new SunPanel(this);
		cursorPanel = new ExtraPanel(this);
		sideMenu = new ClockPanel(this);
		snoozePrompt = new AlarmPromptView(this);

		// The overlay also marks an insertion point: doLayout inserts the inspector folder at the
		// overlay's index in the HUD child list.
		overlay = new DisplayContainer();
		headerPanel.addChild(overlay);

		headerPanel.addChild(this.settings.getView());
		headerPanel.addChild(topBar.getPanel());
		headerPanel.addChild(this.timeBarController.ensureTimeBar());
		// The forecast panel takes the bar built by ensureTimeBar on the previous line, so that
		// call must come first.
		topBar.getPanel().setTimeBar(this.timeBarController.getTimeBar());
		headerPanel.addChild(this.indicator.ensureTimeIndicator());

		// Swipe state 0 means the HUD is shown and 1 means it is hidden.
		int visibilityFlags = UiSettings2.isHudVisible() ? 0 : 1;
		headerPanel.getSwipeController().setState(visibilityFlags);

		// Subscribing is deferred to the system dispatcher, so the disposal check covers a dispose
		// that arrives before this runs; removal is posted to the same dispatcher.
		RsSystemContext.getInstance().dispatcher.post(() -> {
			if (isDisposed()) return null;

			applyUnits();
			Options.getRead().onChange.add(this.settingsListener);
			return null;
		});
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// timeBarController serves as the guard: it is set in createLayers and nulled inside this
		// block, so a second call skips the block.
		if (timeBarController != null) {
			settings.dispose();
			settings = null;

			topBar.dispose();
			topBar = null;

			timeBarController.dispose();
			timeBarController = null;

			indicator.dispose();
			indicator = null;

			expandable.dispose();
			expandable = null;

			weatherBackground.dispose();
			weatherBackground = null;

			dayPanel.dispose();
			dayPanel = null;

			hudPanel.dispose();
			hudPanel = null;

			cursorPanel.dispose();
			cursorPanel = null;

			// sidePanel exists only if a layout pass showed the search hint, so it may still be
			// null.
			if (this.sidePanel != null) {
				sidePanel.actionSignal.remove(this.invalidateListener);
				sidePanel.dispose();
				sidePanel = null;
			}

			RsSystemContext.getInstance().dispatcher.post(new Function0<Unit>() {
				@Override public Unit invoke() {
					Options.getRead().onChange.remove(PhoneScreenController.this.settingsListener);
					return null;
				}
			});
		}
		// Only the listener is detached here; the field is cleared so a later layout would build a
		// fresh button.
		if (menuButton != null) {
			menuButton.actionSignal.remove(this.menuListener);
			menuButton = null;
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		// Positions are computed top-down; y is the bottom of the full-width stack, leftY and
		// rightY are the next free y in each column, and pivotY is the lowest bottom so far.
		boolean rtl = LocaleManager.rtl;
		LocationSession session = this.context.getModel();
		StageHolder yoGl = this.context.getStageHolder();
		boolean isHudVisible = UiSettings2.isHudVisible();
		Density dpSize = yoGl.getStage().getCamera();
		float d2px = dpSize.getScale();
		float w = getWidth();
		float h = getHeight();
		// A zero-sized pass is logged and skipped, since every width-based placement below would
		// collapse.
		if (w == 0 || h == 0) {
			AppConfig.log("AppPhoneScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
			return;
		}
		float y = 0;
		// Margins are in dp scaled by the camera; with scale 2.5, margin is 10 px and smallMargin
		// 5 px.
		float margin = 4 * d2px;
		float smallMargin = 2 * d2px;
		this.alphaOffset = smallMargin;
		if (this.background.parent != null) {
			this.background.setWidth(getWidth());
			this.background.setHeight(getHeight());
		}

		HeaderView header = this.settings.getView();
		// The header shows only in portrait, when enabled in settings, and never in layoutMode 2;
		// its height is 56 dp floored, 168 px at scale 3.
		boolean isHeaderVisible = (getStage().getPortrait() && UiSettings2.isVisible("header")) && this.layoutMode != 2;
		if (header != null) header.setVisible(isHeaderVisible);
		if (isHeaderVisible) {
			header.setX(0);
			float headerY = (float) Math.floor(0);
			header.setY(headerY);
			header.setSize(w, (float) Math.floor(56 * d2px));
			y += header.getHeight();
		}

		// Unlike the header and time bar, the forecast panel does not depend on orientation.
		boolean isForecastVisible = (UiSettings2.isVisible("forecastPanel")) && this.layoutMode != 2;
		ForecastPanel forecast = this.topBar.getPanel();
		if (forecast != null) forecast.setVisible(isForecastVisible);
		if (isForecastVisible) {
			this.topBar.getBackground().setRoundTop(getStage().getPortrait());
			forecast.setWidth(w);
			forecast.validate();
			forecast.setX(0);
			forecast.setY((float) Math.floor(y));
			y += forecast.getHeight();
		}

		boolean isTimeBarVisible = (UiSettings2.isVisible("timeBar") && getStage().getPortrait()) && this.layoutMode != 2;
		TimeBar timeBar = this.timeBarController.getTimeBar();
		if (timeBar != null) timeBar.setVisible(isTimeBarVisible);
		if ((isTimeBarVisible)) {
			timeBar.setWidth(w);
			timeBar.validate();
			timeBar.setX(0);
			timeBar.setY((float) Math.floor(y));
			y += timeBar.getHeight();
		}
		// In layoutMode 2 the stacks above are ignored and the inspector starts a screen-width
		// square above the bottom; for 1080 by 1920 px, y becomes 840.
		if (this.layoutMode == 2) y = h - w;
		int inspectorTop = (int) y;

		// The folder is built once from the moment model and kept, inserted just before the
		// overlay in the HUD child order.
		InspectorFolder folder = this.expandable.getFolder();
		if (folder == null) {
			PhoneInspector inspector = new PhoneInspector(session.getMomentModel());
			TemperatureIndicator indicator = new TemperatureIndicator(session.getMomentModel());
			folder = this.expandable.createFolder(inspector, indicator);
			int i = this.headerPanel.getChildren().indexOf(overlay);
			this.headerPanel.addChildAt(folder, i);
		}
		if (this.myWasResized) folder.wasRotated();
		if (folder != null) folder.setVisible(true);

		// The folder takes input when the HUD is hidden or in portrait, and never in layoutMode 2.
		folder.setInteractive((!isHudVisible || getStage().getPortrait()) && this.layoutMode != 2);

		Inspector inspector = folder.getFullView();
		inspector.setCrumbBarVisible(this.layoutMode != 2);
		inspector.apply();

		// The temperature indicator is expandable only in portrait, with the HUD visible and
		// layoutMode 0.
		boolean isExpandable = getStage().getPortrait() && isHudVisible && this.layoutMode == 0;
		TemperatureIndicator temp = this.expandable.getTemperatureIndicator();
		temp.setExpandable(isExpandable);
		temp.validate();

		folder.setWidth(w);
		folder.setStageHorizontalMargin((int) smallMargin);
		folder.validate();
		folder.setX(0);
		folder.setY(y + margin);
		float folderBottom = folder.getY() + folder.getHeight();
		// The side menu sits under the folder when it is open, otherwise at the top of the
		// inspector area.
		float sideMenuY = folder.isOpen() ? folderBottom : y;

		// With extendedPivot, the pivot sits 150 dp below the inspector top in portrait or 120 dp
		// in landscape; inspectorTop 400 with scale 2 in portrait gives 700.
		int pivotThickness = AppConfig.extendedPivot ? (int) (inspectorTop + (getStage().getPortrait() ? 150 : 120) * d2px) : inspectorTop;
		this.headerPanel.setPivotY(pivotThickness);

		//date

		int expandableBottom = (int) folderBottom;
		// pivotY starts at the folder bottom and only grows from here on, as each placed element
		// can push it lower.
		float pivotY = expandableBottom;
		int rightY = (int) (folderBottom + margin);
		TimeIndicator dateIndicator = this.indicator.getTimeIndicator();
		dateIndicator.setVisible(true);
		dateIndicator.validate();
		float dateIndicatorY = y + margin;
		// With the folder closed, the date indicator's bottom defines the expandable bottom,
		// raising pivotY if it lies lower.
		if (!folder.isOpen()) {
			expandableBottom = (int) (dateIndicatorY + dateIndicator.getHeight());
			if (expandableBottom > pivotY) pivotY = expandableBottom;
		}

		float dateIndicatorX;
		int leftY;
		// With the HUD visible and the folder open, the date indicator is pushed off the left edge
		// by its width plus 30 dp, and the left column continues from the right column's y.
		if (isHudVisible && folder.isOpen()) {
			dateIndicatorX = -dateIndicator.getWidth() - 30 * d2px;
			leftY = rightY;
		} else {
			// keep the indicator at the left margin
			if (rtl) leftY = Math.max(rightY, (int) (expandableBottom + margin));
			else leftY = (int) (expandableBottom + margin);
			dateIndicatorX = smallMargin;
		}
		dateIndicator.setX((int) dateIndicatorX);
		dateIndicator.setY((int) dateIndicatorY);
		// The menu button appears only in landscape, for roles other than 2, in layoutMode 0.
		boolean isMenuButtonVisible = !getStage().getPortrait() && context.getRole() != 2 && this.layoutMode == 0;
		ActionButton menuButton = this.menuButton;
		if (isMenuButtonVisible) {
			if (menuButton == null) {
				menuButton = this.menuButton = new ActionButton();
				TextureAtlas uiTextureAtlas = UiAssets.getInstance().atlas;
				menuButton.actionSignal.add(this.menuListener);
				this.headerPanel.addChild(menuButton);
				menuButton.setIcon(new Sprite(uiTextureAtlas.getTexture("ic_more_vert_white_24dp")));
				menuButton.setHorizontalPadding(margin);
				menuButton.setVerticalPadding(margin);
			}
			menuButton.validate();
			float menuButtonY = rightY + margin;
			// The button is right-aligned, and both pivotY and the right column move below it.
			pivotY = Math.max((int) Math.max(menuButtonY, expandableBottom), pivotY);
			rightY = (int) (menuButton.getHeight() + menuButtonY + margin);
			menuButton.setX((int) (w - smallMargin - menuButton.getWidth()));
			menuButton.setY((int) menuButtonY);
		}
		if (menuButton != null) menuButton.setVisible(isMenuButtonVisible);

		DisplayObject sideView = this.sideMenu.getView();
		if (sideView.parent == null) {
			this.headerPanel.addChild(sideView);
		}
		float sideX = w / 2;
		this.sideMenu.layout((int) sideX, (int) sideMenuY);

		// The forecast box appears only in layoutMode 2 while the shown moment is not live; it
		// sits one margin below pivotY and its bottom becomes the new pivotY.
		boolean isForecastBoxRequired = this.layoutMode == 2 && !session.getMomentModel().moment.isLive();
		ForecastBoxView forecastBox = this.forecastBox;
		if (isForecastBoxRequired && forecastBox == null) {
			forecastBox = this.forecastBox = new ForecastBoxView();
			this.headerPanel.addChild(forecastBox);
		}
		if (forecastBox != null) {
			forecastBox.setVisible(isForecastBoxRequired);
			if (isForecastBoxRequired) {
				float fx = (float) Math.floor(smallMargin);
				float fy = (float) Math.floor(pivotY + margin);
				forecastBox.validate();
				forecastBox.setX((float) Math.floor(fx));
				forecastBox.setY(fy);
				pivotY = fy + forecastBox.getHeight();
				forecastBox.apply();
			}
		}
		// The search hint shows in layoutMode 2 or in landscape; it is created once, and its size,
		// interactivity and listener are set only at creation.
		boolean isSearchVisible = this.layoutMode == 2 || !getStage().getPortrait();
		if (isSearchVisible && this.sidePanel == null) {
			this.sidePanel = new SearchHintButton(context);
			this.sidePanel.setMinWidth(20 * d2px);
			this.sidePanel.setHeight(32 * d2px);
			this.sidePanel.setInteractive(this.layoutMode == 0);
			this.sidePanel.actionSignal.add(this.invalidateListener);
			this.headerPanel.addChild(this.sidePanel);
		}
		SearchHintButton search = this.sidePanel;
		if (search != null) {
			search.setVisible(isSearchVisible);
			if (isSearchVisible) {
				this.sidePanel.getTxt().setFontStyle(dpSize.getFontStyles().getSmallFontStyle());

				float fx = (float) Math.floor(smallMargin);
				float fy = (float) Math.floor(pivotY + margin);
				// In landscape the hint sits beside the date indicator on the same row; in
				// portrait it sits below pivotY and the left column moves below it.
				if (!getStage().getPortrait()) {
					TimeIndicator dateIndicator2 = this.indicator.getTimeIndicator();
					fx = dateIndicator2.getX() + dateIndicator2.getWidth() + smallMargin;
					fy = dateIndicator2.getY();
				}
				search.validate();
				search.setX((float) Math.floor(fx));
				search.setY(fy);
				this.sidePanel.setAnchorY(fy);

				if (getStage().getPortrait()) leftY = (int) (fy + search.getHeight());
				search.apply();
			}
		}

		//day
		float x = (float) Math.floor(smallMargin);
		// The day button is built once and added to the HUD on first layout.
		ActionButton day = this.dayPanel.getButton();
		if (day == null) {
			day = this.dayPanel.createButton();
			this.headerPanel.addChild(day);
		}

		day.validate();
		// Shown x is the left margin, or the right edge in RTL; hidden x is just off-screen on
		// that same side, and updatePosition picks between them.
		this.dayPanel.setShownX(rtl ? ((int) (getWidth() - day.getWidth() - smallMargin)) : (int) x);
		this.dayPanel.setHiddenX(rtl ? ((int) getWidth()) : -((int) day.getWidth()));
		this.dayPanel.updatePosition();
		float dayY = leftY;
		day.setY((int) dayY);
		float dayBottom = (int) (dayY + day.getHeight() + margin);
		if (dayBottom > pivotY) pivotY = dayBottom;

		//hud
		UiControl hudControl = this.hudPanel.getView();
		// The HUD control joins the right column, or the left edge in RTL, only while visible.
		if (hudControl.isVisible()) {
			if (hudControl.parent == null) this.headerPanel.addChild(hudControl);
			hudControl.validate();
			hudControl.setX(rtl ? (int) x : (int) (getWidth() - hudControl.getWidth() - smallMargin));
			float hudControlY = rightY;
			hudControl.setY(hudControlY);
			rightY = (int) (hudControlY + hudControl.getHeight() + margin);
			if (rightY > pivotY) pivotY = rightY;
		}

		ActionButton cursorButton = this.cursorPanel.getButton();
		// The cursor button is placed only while its panel is active, on the side opposite the day
		// button, with its hidden x just off-screen on that side.
		if (this.cursorPanel.isActive()) {
			if (cursorButton.parent == null) this.headerPanel.addChild(cursorButton);
			cursorButton.validate();
			this.cursorPanel.setShownX((int) ((!rtl) ? (getWidth() - cursorButton.getWidth() - smallMargin) : x));
			this.cursorPanel.setHiddenX(rtl ? -((int) cursorButton.getWidth()) : ((int) getWidth()));
			float cursorButtonY = rightY;
			cursorButton.setY(cursorButtonY);
			rightY = (int) (cursorButtonY + cursorButton.getHeight() + margin);
			if (rightY > pivotY) pivotY = rightY;
		}

		// The debug panel spans the full width at the right column's current y.
		LayoutItem item = dataPanel.getDebugPanel();
		if (item != null && item.isVisible()) {
			item.setX(0);
			float itemY = rightY;
			item.setY(itemY);
			item.setWidth(myWidth);
			float itemBottom = (int) (itemY + (item.getHeight() + margin));
			if (itemBottom > pivotY) pivotY = itemBottom;
		}
		// The alert is laid out from pivotY; contentBottom then runs below it and the weather bar,
		// which sits 12 dp lower.
		DisplayObject alert = weatherBackground.view;
		float contentBottom;
		if (alert != null) {
			if (alert.parent == null) this.headerPanel.addChild(alert);
			weatherBackground.layout(pivotY);
			contentBottom = weatherBackground.view.getHeight() + pivotY;
		} else {
			contentBottom = pivotY;
		}
		item = weatherBar.getView();
		if (item != null && item.isVisible()) {
			item.setX(0);
			item.setY(12 * d2px + contentBottom);
			contentBottom += item.getHeight() + margin;
		}

		// The HUD layer ends at pivotY, so the alert and weather bar placed below it do not count
		// toward its height.
		this.headerPanel.setSize(getWidth(), pivotY);

		// The info bar is created lazily at 22 dp and shown only in layoutMode 0, but bottomInset
		// below uses isInfoBarVisible alone, so its space is reserved in every mode.
		boolean isInfoBarVisible = getStage().getPortrait() && !HostPreferences.isInfoBarClosed() && !DeviceCheck.isLimited() && !AppConfig.infoBarDisabled && !AppConfig.promoDisabled;
		BottomBar infoBar = super.infoBar;
		if (isInfoBarVisible && infoBar == null) {
			infoBar = new BottomBar(this);
			super.infoBar = infoBar;
			infoBar.setHeight((float) (22 * d2px));
			addChild(infoBar);
		}
		if (infoBar != null) {
			infoBar.setVisible(isInfoBarVisible && this.layoutMode == 0);
		}

		float bottomInset;
		if (isInfoBarVisible) {
			infoBar.setWidth((float) w);
			infoBar.validate();
			infoBar.setX((float) 0);
			infoBar.setY((float) Math.floor(h - infoBar.getHeight()));
			bottomInset = infoBar.getHeight() + 0;
		} else {
			bottomInset = 0;
		}

		// The snooze prompt belongs to this controller, not the HUD; it is added while visible and
		// removed from its parent when hidden.
		UiControl snoozeButton = this.snoozePrompt.getContainer();
		if (snoozeButton != null) {
			if (snoozeButton.isVisible()) {
				if (snoozeButton.parent == null) {
					this.addChild(snoozeButton);
				}

				if (snoozeButton.isVisible()) {
					snoozeButton.validate();
					float btnX = (int) (sideX - snoozeButton.getWidth() / 2);
					// The button takes a quarter of the free space below contentBottom, with a
					// floor of one margin; for h 1920, inset 66, contentBottom 900 and height 120,
					// btnY is 1108.
					float btnY = (h - bottomInset - contentBottom - snoozeButton.getHeight()) * 1 / 4 + contentBottom;
					float minBtnY = contentBottom + margin;
					if (btnY <= minBtnY) btnY = minBtnY;

					snoozeButton.setX(btnX);
					snoozeButton.setY((int) btnY);

					float btnBottomY = snoozeButton.getY() + snoozeButton.getHeight();
				}
			} else {
				if (snoozeButton.parent != null) {
					DisplayContainer parent = snoozeButton.parent;
					parent.removeChild(snoozeButton);
				}
			}
		}

		// The animated hint shows when enabled, except on tablets in landscape, and sits
		// bottom-aligned just above the info bar.
		boolean isContentBarVisible = false;
		if (!DeviceFlags.isTablet || getStage().getPortrait()) {
			if (HostPreferences.isHintEnabled()) isContentBarVisible = true;
		}
		AnimatedHint contentBar = this.contentBar;
		if (isContentBarVisible && contentBar == null) {
			contentBar = this.contentBar = new AnimatedHint(this.context);
			contentBar.start();
			this.addChild(contentBar);
		}
		if (contentBar != null) contentBar.setVisible(isContentBarVisible);
		if (isContentBarVisible) {
			contentBar.validate();
			contentBar.setY(h + 0 - bottomInset - contentBar.getHeight());
		}

		YoStage stage = super.stage;
		// The screen top is 200 dp in portrait and 0 otherwise, while the HUD disclosure line is
		// fixed at 273 dp.
		stage.getStageModel().setScreenTopY(getStage().getPortrait() ? 200 * d2px : 0);
		super.stage.setHudDisclosureY((int) (273 * d2px));
		// The stage height excludes the info bar area; outside layoutMode 0 the stage also starts
		// lower by that inset, while the game box always covers the full size.
		int stageHeight = (int) (h - 0 - bottomInset);
		float topY = this.layoutMode != 0 ? bottomInset + 0 : 0;
		float offset = 0;
		stage.setBounds(0 + offset, topY + offset, getWidth() - 0, stageHeight - 0);
		stage.apply();
		RsBox gameBox = this.gameBox;
		if (gameBox != null) gameBox.setBounds(0, 0, w, h);
	}

	@Override
	public HeaderController getSettings() {
		return this.settings;
	}

	@Override
	public void setSize(float w, float h) {
		super.setSize(w, h);
	}
}
