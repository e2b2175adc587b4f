/*
 * Builds and positions the heads-up layer of a tablet/TV weather screen, which sits above a stage
 * box. createLayers creates the controllers, their views and a row of action buttons once.
 * doLayout then stacks the views downward with two running cursors: y for the forecast panel and
 * time bar, sy for the left column. contentBottom tracks the lowest item and sets the header
 * panel's height. Button and option-change listeners hand their work to the system dispatcher,
 * while option changes are passed back to this view's thread controller to call invalidate.
 * updateSlide moves the button row between the hidden and shown x that doLayout computes.
 */
package yo.tv.tablet;

import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.LayoutItem;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.layout.RowLayout;
import rs.lib.gl.texture.ThemeAtlas;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.gl.util.RsBox;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import support.core.DebugFlags;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import app.event.Listener;
import app.i18n.LocaleManager;
import app.sprite.Sprite;

import app.core2.App;
import app.location.LocationSession;
import app.core2.ui.InspectorController;
import app.core2.ui.hint.AnimatedHint;
import app.ui.headerlocation.ActionBarController;
import app.ui.headerlocation.AlertController;
import app.ui.headerlocation.ForecastBox;
import app.ui.headerlocation.ForecastController;
import app.ui.headerlocation.ForecastTimeBarView;
import app.ui.headerlocation.ForecastTimeIndicatorView;
import app.ui.headerlocation.HudLayer;
import app.ui.headerlocation.SearchHintButton;
import app.ui.headerlocation.SunPanel;
import app.res.ui.UiAssets;

import yo.activity.DebugMenu;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.settings.UiSettings2;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;
import yo.tv.TvFragment;
import yo.tv.TvRootFragment;

/**
 * Many fields used here, such as stage, headerPanel, topBar, timeBarController, indicator,
 * expandable, weatherBackground, dayPanel, hudPanel, sidePanel, overlay, dataPanel and contentBar,
 * are inherited from ForecastBox and shared with it.
 */
public class AppTabletScreenController extends ForecastBox {
	private DebugMenu activity = null;
	/**
	 * Equals 8 dp in pixels. It is the right-edge margin for controls placed from the right in RTL
	 * layouts.
	 */
	private float minSpacing;
	/**
	 * Holds the action buttons in a row layout. Its x is driven by doLayout and updateSlide.
	 */
	private DisplayContainer buttonContainer;
	/**
	 * Pixel y where vertical stacking starts: the larger of 8 dp and 2.5% of the screen height.
	 */
	private int topInset;
	/**
	 * Left and right pixel margin: the larger of 8 dp and 2.5% of the screen width.
	 */
	private int sideInset;
	/**
	 * Vertical gap, in pixels, between stacked controls.
	 */
	private float spacing;

	public AppTabletScreenController(App app) {
		super(app);
		Listener showWeatherListener = event -> RsSystemContext.getInstance().dispatcher.post(() -> {
			((TvFragment)context.getFragment()).getRootFragment().showWeather();
			return null;
		});
	}
	
	@Override
	protected void createLayers() {
		// The stage is added before the header panel, so the HUD comes after it in child order.
		RsBox stage = this.stage;
		addChild(stage);
		stage.setVisible(true);
		
		HudLayer headerPanel = new HudLayer(this);
		this.headerPanel = headerPanel;
		headerPanel.name = "hud";
		headerPanel.setInteractive(true);
		addChild(headerPanel);

		// Camera scale, in physical pixels per dp, as described in doLayout.
		float d = this.getStage().getCamera().getScale();
		// Example: a 1920x1080 screen gives offsets of 48 and 27 pixels.
		hudOffset2.setX(DeviceFlags.getScreenWidth() * 0.025f);
		hudOffset2.setY(DeviceFlags.getScreenHeight() * 0.025f);

		// With d = 2, minMargin is 16, so sideInset = max(16, 48) = 48 and topInset = max(16, 27)
		// = 27.
		float minMargin = 8 * d;
		minSpacing = minMargin;
		spacing = minMargin;
		sideInset = (int)Math.max(minMargin, hudOffset2.getX());
		topInset = (int)Math.max(spacing, hudOffset2.getY());
		timeBarController = new ForecastTimeBarView(context);
		indicator = new ForecastTimeIndicatorView(this);
		expandable = new InspectorController(this);
		weatherBackground = new AlertController(this);
		dayPanel = new ActionBarController(this);

		hudPanel = new SunPanel(this);

		// The overlay is added early because doLayout inserts the inspector folder at the
		// overlay's index, placing it just before the overlay.
		overlay = new DisplayContainer();
		headerPanel.addChild(overlay);

		headerPanel.addChild(timeBarController.ensureTimeBar());

		topBar = new ForecastController(context);
		headerPanel.addChild(topBar.ensurePanel());
		ForecastPanel panel = topBar.getPanel();
		
		// The forecast panel shares the time bar owned by timeBarController instead of creating
		// its own.
		panel.setTimeBar(timeBarController.getTimeBar());
		panel.isFixedWidth = true;
		panel.topMargin = (int)(10 * d);
		panel.sideMargin = 0;
		panel.showSideFields = false;

		// Buttons in the row are separated by minMargin pixels.
		RowLayout layoutSettings = new RowLayout();
		layoutSettings.setGap(minMargin);

		buttonContainer = new LayoutItem(layoutSettings);
		headerPanel.addChild(buttonContainer);

		// Each button takes its icon from the shared UI atlas and is added to buttonContainer.
		ThemeAtlas atlas = UiAssets.getInstance().atlas;
		ActionButton button = new ActionButton();
		button.name = "tv-button";
		button.init();
		Sprite icon = new Sprite(atlas.getTexture("landscape"));
		icon.setColor(0xffffff);
		button.setIcon(icon);
		button.setHudReadConflict(getHudOffset());
		buttonContainer.addChild(button);
		// When the context role is 2, the button is still added and wired but hidden. The same
		// check repeats for every button.
		if (context.getRole() == 2) {
			button.setVisible(false);
		}
		button.onAction.add(landscapeButtonListener);


		ActionButton button2 = new ActionButton();
		button2.name = "tv-button";
		button2.init();
		button2.setIcon(new Sprite(atlas.getTexture("reload")));
		button2.setHudReadConflict(getHudOffset());
		buttonContainer.addChild(button2);
		if (context.getRole() == 2) {
			button2.setVisible(false);
		}
		button2.onAction.add(reloadListener);

		ActionButton settingsButton = new ActionButton();
		settingsButton.name = "tv-button";
		settingsButton.init();
		settingsButton.setIcon(new Sprite(atlas.getTexture("tv-settings")));
		settingsButton.setHudReadConflict(getHudOffset());
		buttonContainer.addChild(settingsButton);
		if (context.getRole() == 2) {
			settingsButton.setVisible(false);
		}
		settingsButton.onAction.add(settingsListener);

		// The overflow-menu button, which opens the debug menu, exists only when logging is
		// enabled.
		if (DebugFlags.logEnabled) {
			ActionButton moreButton = new ActionButton();
			moreButton.name = "tv-button";
			moreButton.init();
			moreButton.setIcon(new Sprite(atlas.getTexture("ic_more_vert_white_24dp")));
			moreButton.setHudReadConflict(getHudOffset());
			buttonContainer.addChild(moreButton);
			if (context.getRole() == 2) {
				moreButton.setVisible(false);
			}
			moreButton.onAction.add(moreMenuListener);
		}

		headerPanel.addChild(indicator.ensureTimeIndicator());

		// Swipe mode is 1 when the HUD is hidden and 0 when it is shown.
		boolean standardMode = !UiSettings2.isHudVisible();
		headerPanel.getSwipeController().setMode(standardMode ? 1 : 0);

		// Subscribing through the dispatcher matches the removal in doBeforeChildrenDispose, which
		// goes through the same dispatcher.
		RsSystemContext.getInstance().dispatcher.post(() -> {
			Options.getRead().onChange.add(optionsChangeListener);
			return null;
		});
	}

	private Listener optionsChangeListener = e->{
		// Change events arrive from the options source, so invalidate is re-posted onto this
		// view's thread controller.
		getThreadController().post(() -> {
			invalidate();
			return null;
		});
	};

	@Override
	protected void doBeforeChildrenDispose() {
		// Every controller is disposed and set to null, so this null check makes a second call
		// skip the cleanup. sidePanel gets its own check because doLayout creates it lazily.
		if (timeBarController != null) {
			if (sidePanel != null) {
				sidePanel.onClick.remove(optionsModeListener);
				sidePanel.dispose();
				sidePanel = null;
			}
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

			RsSystemContext.getInstance().dispatcher.post(() -> {
				Options.getRead().onChange.remove(optionsChangeListener);
				return null;
			});
		}

		// The superclass runs only after this class has released its own controllers.
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {

		// RTL mirrors the x placement of the day-panel button and the HUD panel.
		boolean isRtl = LocaleManager.rtl;
		// how many physical pixels device has per one DP (density independent pixel)
		float dpScale = getStage().getCamera().getScale();

		LocationSession locationSession = context.getModel();
		boolean lcdoVisible = UiSettings2.isHudVisible();

		RsBox stage = this.stage;

		// With no stage or a zero size, layout stops early and the previous positions stay in
		// place.
		if (stage == null) {
			AppConfig.log("View, yostage missing");
			return;
		}
		float viewWidth = this.getWidth();
		float viewHeight = this.getHeight();

		if (viewWidth == 0 || viewHeight == 0) {
			AppConfig.log("AppTabletScreenController.afterPreload(), stage.width=" + viewWidth + ", stage.height=" + viewHeight);
			return;
		}

		// y starts at topInset and grows by the height of each visible panel and bar.
		float y = topInset;
		ForecastPanel panel = topBar.ensurePanel();
		
		boolean isPanelVisible = UiSettings2.isVisible("forecastPanel");

		panel.setVisible(isPanelVisible);
		if (isPanelVisible) {
			topBar.getBackground().setRoundTop(false);
			// Example: with dpScale 2, the height is 160, the width is viewWidth - 96 when
			// sideInset is 48, and minCellWidth is floor(228 + 20) = 248.
			panel.setHeight((int)Math.floor(80 * dpScale));
			panel.setWidth(viewWidth - sideInset * 2);
			panel.minCellWidth = (float)Math.floor(114 * dpScale + 10 * dpScale);
			panel.validate();
			panel.setX(sideInset);
			panel.setY((float)Math.floor(y));
			y += panel.getHeight();
		}

		TimeBar timeBar = timeBarController.getTimeBar();
		boolean isTimeBarVisible = UiSettings2.isVisible("timeBar");
		timeBar.setVisible(isTimeBarVisible);
		// The time bar's margin is set even when the bar is hidden, so it is ready if the bar is
		// shown later.
		timeBarController.getTimeBar().sideMargin = sideInset + 20 * dpScale;
		if (isTimeBarVisible) {
			timeBar.setWidth(viewWidth - sideInset * 2);
			timeBar.validate();
			timeBar.setX(sideInset);
			timeBar.setY((float)Math.floor(y));
			y += timeBar.getHeight();
		}

		headerPanel.setTopOffset(y);

		// When the HUD is hidden, the whole view moves up by y plus half a dp, pushing the panel
		// and bar above the top edge. Debug builds move it a further 400 dp.
		float topShiftY = 0;
		if (!lcdoVisible) {
			topShiftY = (float)Math.floor(-y - 0.5f * dpScale);
			if (AppConfig.debugEnabled) {
				topShiftY -= 400 * dpScale;
			}
		}
		this.setYPosition(topShiftY);

		InspectorFolder inspectorFolder = expandable.getFolder();
		// The inspector folder is built once, on the first layout, from the session's moment
		// model.
		if (inspectorFolder == null) {
			ClassicInspector inspector = new ClassicInspector(locationSession.getMomentModel());
			inspector.allowClip = HostModel.enableAnalytics;
			inspector.setInteractive(true);

			TemperatureIndicator temperatureIndicator = new TemperatureIndicator(locationSession.getMomentModel());
			
			inspectorFolder = expandable.createFolder(inspector, temperatureIndicator);
			int index = headerPanel.getChildren().indexOf(overlay);
			headerPanel.addChildAt(inspectorFolder, index);
		}
		if (inspectorFolder != null) {
			inspectorFolder.setVisible(true);
		}
		// The folder can expand only while the HUD is visible and the config store reports no
		// license.
		boolean showExpandable = lcdoVisible && !Host.getInstance().getModel().getConfigStore().isLicensed();
		expandable.getExpandable().setExpandable(showExpandable);
		inspectorFolder.setWidth(viewWidth);
		inspectorFolder.setStageHorizontalMargin(sideInset);

		inspectorFolder.validate();
		inspectorFolder.setX(0);
		inspectorFolder.setY(spacing + y);
		
		// layerBottom is the inspector folder's bottom edge, or 0 when the HUD is hidden.
		float layerBottom = inspectorFolder.getY() + inspectorFolder.getHeight();
		float expanderButtonWidth = inspectorFolder.getView().getX();
		if (!lcdoVisible) {
			layerBottom = 0;
		}

		// sy starts one spacing below the header top. The search hint button and the time
		// indicator stack at sideInset.
		float sy = spacing + y;

		float sidePanelX = sideInset;
		float sidePanelY = (float)Math.floor(sy);

		if (sidePanel == null) {
			sidePanel = new SearchHintButton(context);
			sidePanel.setHeight(53 * dpScale);
			sidePanel.setMinWidth(225 * dpScale);
			sidePanel.onClick.add(optionsModeListener);
			headerPanel.addChild(sidePanel);
		}
		SearchHintButton button = sidePanel;
		button.setVisible(true);
		button.validate();
		button.setX((float)Math.floor(sidePanelX));
		// The y change is animated instead of set directly, so the button glides to its new row.
		sidePanel.animateY(sidePanelY);
		sy = sidePanelY + (button.getHeight() + spacing);

		float indicatorX = sideInset;
		float indicatorY = sy;
		TimeIndicator timeIndicator = indicator.ensureTimeIndicator();
		if (timeIndicator != null){
			timeIndicator.setVisible(true);
		}
		timeIndicator.validate();
		timeIndicator.setX((float)Math.floor(indicatorX));
		timeIndicator.setY((float)Math.floor(indicatorY));

		sy += timeIndicator.getHeight();

		boolean isIndicatorBelow = sy > layerBottom;

		float setX = sideInset;
		// targetX is the shown x. currentX is minus the row's width, which places the row fully
		// off the left edge. The container is validated first so its width reflects the buttons.
		targetX = sideInset;

		((LayoutItem)buttonContainer).validate();
		currentX = -DisplayUtil.INSTANCE.getDisplayWidth(buttonContainer);
		// When the HUD is visible the row snaps to its shown x, otherwise to the hidden one.
		// updateSlide interpolates between the two.
		float tx = lcdoVisible ? targetX : currentX;
		float ty = (float) Math.floor(sy + spacing);
		buttonContainer.setX((int) tx);
		buttonContainer.setY((int) ty);

		// bottom of the visible content, grows with each control below the buttons
		float contentBottom = ty + DisplayUtil.INSTANCE.getDisplayHeight(buttonContainer);

		// The day-panel button goes one spacing below the button row. Example for RTL: with a
		// width of 1920, a button of 100 and minSpacing of 16, shown x is 1804 and hidden x is
		// 1920. In LTR, hidden x is -100.
		float indicatorY2 = (int)(contentBottom + spacing);
		float panelY = (float)Math.floor(sy + spacing);
		ActionButton button2 = dayPanel.getButton();
		if (button2 == null) {
			button2 = dayPanel.createButton();
			headerPanel.addChild(button2);
		}
		button2.validate();
		int gx = (isRtl ? (int)(getWidth() - button2.getWidth() - minSpacing) : (int)setX);
		dayPanel.setShownX(gx);
		int hiddenX = -(int)button2.getWidth();
		if (isRtl) {
			hiddenX = (int)getWidth();
		}
		dayPanel.setHiddenX(hiddenX);
		dayPanel.layout();
		button2.setY(indicatorY2);
		indicatorY2 = (int)(indicatorY2 + (button2.getHeight() + spacing));
		// The cursor moves past the button, and contentBottom grows if the button reaches lower.
		panelY = indicatorY2;
		
		if (panelY > contentBottom) {
			contentBottom = panelY;
		}

		UiControl panel2 = hudPanel.getView();
		// The HUD panel is placed only while visible. It is attached on first use and stacked
		// under the day-panel button.
		if (panel2.isVisible()) {
			if (panel2.parent == null) {
				headerPanel.addChild(panel2);
			}
			panel2.validate();
			float px = (isRtl ? (int)(getWidth() - panel2.getWidth() - minSpacing) : (int)setX);
			panel2.setX(px);
			panel2.setY(indicatorY2);
			indicatorY2 = (int)(indicatorY2 + panel2.getHeight() + spacing);
			if (indicatorY2 > contentBottom) {
				contentBottom = indicatorY2;
			}
		}
		// Alerts sit 20 dp below the header's top offset, independent of the left column. A
		// visible debug panel is placed at the same y, at x 0.
		float alertY = (y + 20 * dpScale);
		DisplayObject alertView = weatherBackground.view;
		if (alertView != null) {
			if (alertView.parent == null) headerPanel.addChild(alertView);
			weatherBackground.setYPosition(alertY);
		}
		LayoutItem dataView = dataPanel.getDebugPanel();
		if (dataView != null) {
			if (dataView.isVisible()) {
				dataView.setX(0);
				dataView.setY(alertY);
				alertY += dataView.getHeight();
			}
		}

		// The header panel's height is contentBottom, the lowest placed control.
		headerPanel.setSize(viewWidth, contentBottom);

		AnimatedHint bar = contentBar;
		// The animated hint is created and started once. It is added to this view, not the header,
		// and pinned near the bottom.
		if (bar == null) {
			bar = new AnimatedHint(this.context);
			contentBar = bar;
			bar.start();
			addChild(bar);
		}
		if (bar != null) bar.setVisible(true) ;
		bar.validate();
		bar.setX(sideInset);
		// Example: a height of 1080, a bar of 40 and an offset of 27 give barY = 1013.
		float barY = getHeight() + 0 - 0 - bar.getHeight() - hudOffset2.getY();

		bar.setY(barY);
		this.stage.getStageModel().setScreenTopY(dpScale * 100);
		// The stage spans the full width and the view height minus one pixel.
		int h = (int)(getHeight() - 1);
		this.stage.setBounds(0, 0, viewWidth, h);
	}
	
	/**
	 * Handles a tap on the search hint button. It stops quietly if the fragment or root fragment
	 * is missing. With no fixed home id it opens location selection, otherwise it shows the
	 * weather.
	 */
	private Listener optionsModeListener = event -> {
		RsSystemContext.getInstance().dispatcher.post(() -> {
			TvFragment fragment = (TvFragment)context.getFragment();
			if (fragment == null) return null;
			TvRootFragment rootFragment = fragment.getRootFragment();
			if (rootFragment == null) return null;
			String fixedHomeId = Host.getInstance().getModel().getLocationManager().getFixedHomeId();
			if (fixedHomeId == null) {
				rootFragment.showLocationSelection();
			}
			else {
				rootFragment.showWeather();
			}
			return null;
		});
	};

	private Listener landscapeButtonListener = event -> {
		// The location id is read when the event fires. The lookup happens later on the
		// dispatcher, and nothing happens if no info exists for the id.
		String id = context.getModel().getLocation().getResolvedId();
		RsSystemContext.getInstance().dispatcher.post(() -> {
			TvFragment fragment = (TvFragment)context.getFragment();
			if (fragment == null || LocationInfoCollection.geti().get(id) == null) return null;
			String name = LocationInfoCollection.geti().get(id).formatTitle();
			fragment.showLocation(name);
			return null;
		});

	};

	/**
	 * Asks the context to refresh weather, on the dispatcher.
	 */
	private Listener reloadListener = event -> {
		RsSystemContext.getInstance().dispatcher.post(() -> {
			context.refreshWeather();
			return null;
		});
	};
	/**
	 * Opens settings through the root fragment. It does nothing if either fragment is missing.
	 */
	private Listener settingsListener = event -> {
		RsSystemContext.getInstance().dispatcher.post(() -> {
			TvFragment fragment = (TvFragment)context.getFragment();
			if (fragment == null) return null;
			TvRootFragment rootFragment = fragment.getRootFragment();
			if (rootFragment == null) return null;
			rootFragment.showSettings();
			return null;
		});
	};

	private Listener moreMenuListener = event -> {
		RsSystemContext.getInstance().dispatcher.post(() -> {
			// The debug menu is created on the first tap and reused afterward.
			if (activity == null) activity = new DebugMenu(getContext());
			activity.createDebugMenu().show();
			return null;
		});
	};

	/**
	 * Set in createLayers to 2.5% of the screen size. It also sets the hint bar's bottom margin.
	 */
	private Point2 hudOffset2 = new Point2(0, 0);
	/**
	 * targetX and currentX are the shown and hidden endpoints for the button row's slide.
	 */
	private float targetX = 0;
	private float currentX = 0;
	public SearchHintButton getSearchHintButton() {
		return sidePanel;
	}

	@Override
	public void updateSlide(float f) {
		super.updateSlide(f);
		buttonContainer.setX(currentX + (targetX - currentX) * f);
	}
}
