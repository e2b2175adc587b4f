/*
 * Builds and lays out a tablet screen on top of ForecastBox. createLayers adds the stage box and a
 * HUD layer, creates the header, forecast, time bar, time indicator, inspector and side-panel
 * controllers, and stacks their views in the HUD. doLayout works from the top down. It adds the
 * header, forecast panel and time bar heights into a running topY, places the inspector, the time
 * indicator and a column of side buttons below it, and raises inspectorHeight to the lowest bottom
 * edge so the HUD layer can be sized to fit. Footer, tooltip and hint are then placed from the
 * bottom of the screen. An options listener is registered on the dispatcher after creation and
 * removed on dispose; it refreshes the swipe setting and requests a new layout.
 */
package v.b.l1.tablet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.gl.util.RsBox;
import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.LayoutItem;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import engine.display.DisplayObject;
import engine.display.DisplayContainer;
import app.i18n.LocaleManager;

import app.core2.App;
import app.location.LocationSession;
import app.core2.ui.InspectorController;
import app.core2.ui.bottombar.BottomBar;
import app.core2.ui.hint.AnimatedHint;
import app.ui.headerlocation.ActionBarController;
import app.ui.headerlocation.SunPanel;
import app.ui.headerlocation.ClockPanel;
import app.ui.headerlocation.ExtraPanel;
import app.ui.headerlocation.ForecastTimeBarView;
import app.ui.headerlocation.ForecastTimeIndicatorView;
import app.ui.headerlocation.AlarmPromptView;
import app.ui.headerlocation.ForecastBox;
import app.ui.headerlocation.ForecastController;
import app.ui.headerlocation.HeaderView;
import app.ui.headerlocation.HeaderController;
import app.ui.headerlocation.HudLayer;
import app.ui.headerlocation.AlertController;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.settings.HostPreferences;
import yo.host.settings.UiSettings2;
import yo.host.model.StoreInfo;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

public class AppTabletScreenController extends ForecastBox {

	/**
	 * The App is passed unchanged to ForecastBox, which supplies the fields (stage, context,
	 * dataPanel, weatherBar and others) that this class fills and positions.
	 */
	public AppTabletScreenController(App app) {
		super(app);
	}

	@Override
	protected void createLayers() {
		// The stage is added before the HUD layer so the HUD draws above it.
		RsBox stage = this.stage;
		addChild(stage);
		stage.setVisible(true);

		HudLayer headerPanel = new HudLayer(this);
		this.headerPanel = headerPanel;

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

		// The empty container is the first HUD child, and doLayout later inserts the inspector at
		// its index. This keeps the inspector below every view added after it.
		DisplayContainer container = new DisplayContainer();
		overlay = container;

		headerPanel.addChild(container);
		headerPanel.addChild(settings.getView());
		headerPanel.addChild(topBar.getPanel());
		headerPanel.addChild(timeBarController.ensureTimeBar());
		// The forecast panel is given the time bar that the time bar controller just created, so
		// both refer to the same instance.
		topBar.getPanel().setTimeBar(timeBarController.getTimeBar());
		headerPanel.addChild(indicator.ensureTimeIndicator());
		// Swipe mode 0 is used when the HUD setting is visible and 1 when it is hidden.
		headerPanel.getSwipeController().setMode(UiSettings2.isHudVisible() ? 0: 1);
		// The dispatcher runs this later, so the screen may already be disposed and the check
		// stops a listener being added to a dead screen. The removal on dispose is posted to the
		// same dispatcher, so it runs after this registration.
		RsSystemContext.getInstance().dispatcher.post(() -> {
			if (isDisposed()) return null;
			updateDisclosure();
			Options.getRead().onChange.add(optionsListener);
			return null;
		});
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The fields are nulled after disposal, so this check makes a second call skip straight to
		// the superclass.
		if (timeBarController != null) {
			this.settings.dispose();
			this.settings = null;
			this.topBar.dispose();
			this.topBar = null;
			this.timeBarController.dispose();
			this.timeBarController = null;
			this.indicator.dispose();
			this.indicator = null;
			this.expandable.dispose();
			this.expandable = null;
			this.weatherBackground.dispose();
			this.weatherBackground = null;
			this.dayPanel.dispose();
			this.dayPanel = null;
			this.hudPanel.dispose();
			this.hudPanel = null;
			this.cursorPanel.dispose();
			this.cursorPanel = null;
			RsSystemContext.getInstance().dispatcher.post(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					Options.getRead().onChange.remove(optionsListener);
					return null;
				}
			});
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		boolean rtl = LocaleManager.rtl;
		// The camera scale multiplies every pixel constant below, so the layout grows with screen
		// density.
		float scaleX = getStage().getCamera().getScale();
		LocationSession snapshot = this.context.getModel();

		boolean myHudVisible = UiSettings2.isHudVisible();

		YoStage stage = this.stage;
		if (stage == null) {
			AppConfig.logWarning("View, yostage missing");
			return;
		}

		float myWidth = (float)this.getWidth();
		float myHeight = (float)this.getHeight();

		// A zero width or height skips the whole layout and only logs a warning.
		if (myWidth != 0.0f && myHeight != 0.0f) {
			// The margin is 4 units scaled, so a scale of 2 gives 8 pixels. It is also stored in
			// alphaOffset.
			float margin = 4 * scaleX;
			alphaOffset = margin;

			if (this.background.parent != null) {
				this.background.setWidth((float)this.getWidth());
				this.background.setHeight((float)this.getHeight());
			}

			float horizontalHudOffset1 = 0;


			HeaderView header;
			header = this.settings.getView();
			boolean headerVisible = UiSettings2.isVisible("header");
			// Layout mode 2 hides the header, forecast panel and time bar whatever their settings
			// say. In that case topY stays 0.
			if (layoutMode == 2) headerVisible = false;
			if (header != null) header.setVisible(headerVisible);
			float topY = 0;
			if (headerVisible) {
				header.setX(0);
				header.setY((float) Math.floor(topY));
				// The header height is floored, so a scale of 1.5 gives 96 pixels.
				header.setSize(myWidth, (float) Math.floor(64 * scaleX));
				topY += header.getHeight();
			}

			ForecastPanel forecast = this.topBar.getPanel();
			boolean forecastVisible = UiSettings2.isVisible("forecastPanel");
			if (layoutMode == 2) forecastVisible = false;
			if (forecast != null) forecast.setVisible(forecastVisible);
			if (forecastVisible) {
				topBar.getBackground().setRoundTop(true);
				forecast.setWidth(myWidth);
				forecast.validate();
				forecast.setX(horizontalHudOffset1);
				forecast.setY((float)Math.floor(topY));
				topY += forecast.getHeight();
			}

			TimeBar timeBar = this.timeBarController.ensureTimeBar();
			boolean timeBarVisible = UiSettings2.isVisible("timeBar");
			if (layoutMode == 2) timeBarVisible = false;
			if (timeBar != null) timeBar.setVisible(timeBarVisible);
			if (timeBarVisible) {
				timeBar.setWidth(myWidth);
				timeBar.validate();
				timeBar.setX(horizontalHudOffset1);
				timeBar.setY((float)Math.floor(topY));
				topY += timeBar.getHeight();
			}

			float hudDisclosureY = topY;
			// A top inset pushes the HUD's top offset down by 70 scaled units. For example, a topY
			// of 200 at scale 2 becomes 340.
			if (AppConfig.hasTopInset) {
				hudDisclosureY = topY + 35 * 2 * scaleX;
			}

			headerPanel.setTopOffset(hudDisclosureY);

			InspectorFolder inspectorView = this.expandable.getFolder();
			// The inspector is built on the first layout only, once the session model exists.
			// Later layouts reuse the folder.
			if (inspectorView == null) {
				ClassicInspector inspector = new ClassicInspector(snapshot.getMomentModel());
				inspector.allowClip = HostModel.enableAnalytics;
				inspector.setInteractive(true);
				TemperatureIndicator temperatureIndicator = new TemperatureIndicator(snapshot.getMomentModel());
				inspectorView = this.expandable.createFolder(inspector, temperatureIndicator);

				int index = this.headerPanel.getChildren().indexOf(this.overlay);
				headerPanel.addChildAt(inspectorView, index);
			}

			if (myWasResized) {
				inspectorView.wasRotated();
			}

			if (inspectorView != null) inspectorView.setVisible(true);

			// The inspector can expand only when the HUD is visible and the config store is not a
			// subscription.
			boolean expandable = myHudVisible;
			if (expandable) {
				expandable = !Host.getInstance().getModel().getConfigStore().isSubscription();
			}

			this.expandable.getExpandable().setExpandable(expandable);
			inspectorView.setWidth(myWidth);
			inspectorView.setStageHorizontalMargin((int)margin);
			inspectorView.validate();
			inspectorView.setX(horizontalHudOffset1);
			inspectorView.setY(topY + margin);

			float temperatureY = inspectorView.getY() + inspectorView.getHeight();
			float inspectorHeight = temperatureY;
			inspectorView.getView().getX();
			// With the HUD hidden, the HUD height is taken only from the time indicator and
			// buttons below, not from the inspector.
			if (!myHudVisible) {
				inspectorHeight = 0.0f;
			}

			// In right-to-left layouts the side buttons start just below the HUD top offset. The
			// left-to-right branch below moves them under the time indicator.
			int indicatorY = (int)(hudDisclosureY + margin);
			TimeIndicator timeIndicator = this.indicator.ensureTimeIndicator();
			if (timeIndicator != null) timeIndicator.setVisible(true);
			timeIndicator.validate();
			timeIndicator.setX((int)margin);
			float timeIndicatorY = (int)(topY + margin);
			timeIndicator.setY(timeIndicatorY);

			float timeIndicatorBottomY = timeIndicatorY + timeIndicator.getHeight();

			// Left-to-right: the side buttons start below the time indicator
			if (!rtl) {
				indicatorY = (int)(timeIndicatorBottomY + margin);
			}

			if (timeIndicatorBottomY > inspectorHeight) {
				inspectorHeight = timeIndicatorBottomY;
			}

			DisplayObject overlay = this.sideMenu.getView();
			if (overlay.parent == null) {
				headerPanel.addChild(overlay);
			}

			float centerX = myWidth / 2;
			float alarmPromptCenterX = centerX;

			// When topY is above the inspector view's bottom edge plus the margin, the prompt is
			// centred in the gap between the time indicator and the inspector view. For example, a
			// time indicator at x 8 with width 100, an inspector view at x 300 and a margin of 8
			// give (8+100+8+300-8)/2 = 204.
			if (topY < inspectorView.getView().getY() + inspectorView.getView().getHeight() + margin) {
				alarmPromptCenterX = (indicator.getTimeIndicator().getX() + indicator.getTimeIndicator().getWidth() + margin + inspectorView.getView().getX() - margin) / 2;
			}

			sideMenu.setPosition((int)alarmPromptCenterX, (int)topY);
			// rightEdge is the margin floored. It is the x used for buttons in left-to-right
			// layouts.
			float rightEdge = (float)Math.floor(margin);
			Math.floor(timeIndicatorBottomY + margin);
			ActionButton menu = this.dayPanel.getMenu();
			// The menu button is created once and added to the HUD. It is validated before its
			// width is read.
			if (menu == null) {
				menu = this.dayPanel.createMenu();
				this.headerPanel.addChild(menu);
			}

			menu.validate();
			float menuXOffset = 0.0f;
			int menuWidth = 0;
			// In right-to-left layouts the menu sits one margin in from the right edge. For
			// example, a width of 1000, a menu width of 60 and a margin of 8 give x 932.
			if (rtl) {
				float windowWidth = getWidth();
				menuXOffset = menu.getWidth();
				windowWidth = windowWidth - menuXOffset;
				menuXOffset = margin;
				windowWidth = windowWidth - menuXOffset;
				menuWidth = (int)windowWidth;
			} else {
				menuWidth = (int)rightEdge;
			}

			dayPanel.setMenuX(menuWidth);

			// The offset passed is the full width in right-to-left layouts and the negative menu
			// width otherwise.
			dayPanel.setMenuXOffset(rtl ? (int)getWidth() : -(int)menu.getWidth());
			dayPanel.layout();
			float menuY = indicatorY;
			menu.setY(menuY);
			// Each side button starts one margin below the previous one's bottom. nextButtonY
			// carries that position through the menu, compass and alert button.
			int nextButtonY = (int)(menuY + (menu.getHeight() + margin));
			float compassY = nextButtonY;
			if (compassY > inspectorHeight) {
				inspectorHeight = compassY;
			}

			UiControl compass = this.hudPanel.getCompass();
			// A hidden compass takes no space, so the alert button moves up into its slot.
			if (compass.isVisible()) {
				if (compass.parent == null) {
					headerPanel.addChild(compass);
				}

				compass.validate();
				compass.setX(rtl ? (int)(getWidth() - compass.getWidth() - margin) : (int)rightEdge);
				compass.setY(compassY);
				nextButtonY = (int)(compassY + compass.getHeight() + margin);
				float compassBottomY = nextButtonY;
				if (compassBottomY > inspectorHeight) {
					inspectorHeight = compassBottomY;
				}
			}

			// The alert button is placed and counted only when the cursor panel reports having
			// one.
			ActionButton alertButton = this.cursorPanel.getButton();
			boolean hasAlertButton = this.cursorPanel.hasButton();
			if (hasAlertButton) {
				if (alertButton.parent == null) {
					headerPanel.addChild(alertButton);
				}

				alertButton.validate();

				this.cursorPanel.setButtonX((int)(rtl ? getWidth() - alertButton.getWidth() - margin : rightEdge));
				this.cursorPanel.setButtonXOffset(rtl ? (int)getWidth() : -(int)alertButton.getWidth());

				float alertButtonY = nextButtonY;
				alertButton.setY(alertButtonY);

				float alertButtonBottomY = (int)(alertButtonY + alertButton.getHeight() + margin);
				if (alertButtonBottomY > inspectorHeight) {
					inspectorHeight = alertButtonBottomY;
				}
			}

			// The strip sits one margin below topY, level with the inspector.
			float stripY = topY + margin;
			DisplayObject strip = weatherBackground.view;
			if (strip != null) {
				if (strip.parent == null) {
					headerPanel.addChild(strip);
				}
				weatherBackground.setYPosition(stripY);
				weatherBackground.view.getHeight();
			}

			// leftBottomY starts at the inspector's bottom. Each visible widget below adds its
			// height and a margin, and the tooltip uses the final value.
			float leftBottomY = inspectorView.getY() + inspectorView.getHeight();

			LayoutItem leftWidgetItem = this.dataPanel.getDebugPanel();
			boolean leftWidgetVisible = leftWidgetItem != null && leftWidgetItem.isVisible();
			if (leftWidgetVisible) {
				leftWidgetItem.setX(0.0F);
				leftWidgetItem.setY(leftBottomY);
				leftWidgetItem.setWidth(myWidth);
				leftBottomY += leftWidgetItem.getHeight() + margin;
			}

			LayoutItem rightWidgetItem = this.weatherBar.getView();
			boolean rightWidgetVisible = rightWidgetItem != null && rightWidgetItem.isVisible();
			if (rightWidgetVisible) {
				// The weather bar is placed 140 scaled units from the left and 12 scaled units
				// below the running bottom.
				rightWidgetItem.setX(140 * scaleX);
				rightWidgetItem.setY(leftBottomY + 12 * scaleX);
				leftBottomY += rightWidgetItem.getHeight() + margin;
			}

			// inspectorHeight now holds the largest bottom edge found among the inspector (when
			// the HUD is visible), the time indicator, the menu, the compass and the alert button.
			headerPanel.setSize(myWidth, inspectorHeight);

			boolean footerVisible = true;
			// The footer is shown only outside the beta store and on devices that are not TV, demo
			// or preview.
			if (StoreInfo.storeType != HostModel.StoreType.BETA && !DeviceFlags.isTv && (!DeviceFlags.isDemo && !AppConfig.isPreview)) {
				footerVisible = true;
			} else {
				footerVisible = false;
			}

			BottomBar bottomBar = this.infoBar;
			// The bottom bar is created lazily with a fixed height of 32 scaled units. Once
			// created it is only shown or hidden.
			if (footerVisible && bottomBar == null) {
				bottomBar = new BottomBar(this);
				this.infoBar = bottomBar;
				float footerHeight = 32 * scaleX;

				this.infoBar.setHeight(footerHeight);
				this.infoBar.setFixed(true);
				this.addChild(bottomBar);
			}

			if (bottomBar != null) bottomBar.setVisible(footerVisible);

			// footerHeight stays 0 when the footer is hidden, so the tooltip and hint can then
			// reach the screen bottom.
			float footerHeight = 0.0F;

			if (footerVisible) {
				bottomBar.setWidth(myWidth);
				bottomBar.validate();
				bottomBar.setX(0.0F);
				bottomBar.setY(this.getHeight() - bottomBar.getHeight());
				footerHeight = 0.0F + bottomBar.getHeight();
			}

			UiControl tooltip = this.snoozePrompt.getContainer();
			if (tooltip != null) {

				boolean tooltipVisible = tooltip.isVisible();

				if (tooltipVisible) {
					if (tooltip.parent == null) {
						addChild(tooltip);
					}

					if (tooltip.isVisible()) {
						tooltip.validate();
						// The tooltip is centred horizontally and placed a quarter of the way down
						// the free space between leftBottomY and the footer. For example, a height
						// of 800, footer 64, leftBottomY 400 and tooltip height 36 give free space
						// 300 and y 475. When there is little or no free space, y is clamped to
						// one margin below leftBottomY.
						float tooltipX = myWidth * 0.5f - tooltip.getWidth() / 2;
						tooltipX = (int)tooltipX;

						float availWidth = myHeight - footerHeight - leftBottomY - tooltip.getHeight();
						float pos = 1 - 0.75f;
						pos = availWidth * pos;
						pos = leftBottomY + pos;

						float minY = leftBottomY + margin;
						float tooltipY = pos;
						if (pos <= minY) {
							tooltipY = minY;
						}

						tooltipY = (int)tooltipY;
						tooltip.setX(tooltipX);
						tooltip.setY((float)tooltipY);
						tooltip.getY();
						tooltip.getHeight();
					}
				} else {
					// A hidden tooltip is detached from its parent rather than just hidden.
					DisplayContainer parent = tooltip.parent;
					if (parent != null) {
						parent.removeChild(tooltip);
					}
				}
			}

			boolean hintVisible;
			hintVisible = HostPreferences.isHintEnabled();

			AnimatedHint hint = this.contentBar;
			// The hint is created and started once, on the first layout where hints are enabled.
			// After that it is only shown or hidden.
			if (hintVisible && hint == null) {
				hint = new AnimatedHint(this.context);
				this.contentBar = hint;
				hint.start();
				this.addChild(hint);
			}

			if (hint != null) hint.setVisible(hintVisible);

			if (hintVisible) {
				hint.validate();
				float y = this.getHeight() + 0.0F;
				// The hint's bottom edge rests on the footer's top, or on the screen bottom when
				// there is no footer.
				hint.setY(y - footerHeight - hint.getHeight());
			}

			YoStageModel model = stage.getStageModel();
			// The stage's screen top and disclosure line are set to a fixed 219 scaled units,
			// independent of the topY computed above.
			model.setScreenTopY(219 * scaleX);
			stage.setHudDisclosureY((int)(219 * scaleX));

			// The stage covers the whole screen behind the HUD, and the game box is matched to the
			// stage's size.
			stage.setBounds(0.0F, 0.0F, myWidth, (int)(this.getHeight() - 0.0F));

			RsBox gameBox = this.gameBox;
			if (gameBox != null) {
				gameBox.setBounds(0.0F, 0.0F, stage.getWidth(), stage.getHeight());
			}
		} else {
			AppConfig.logWarning("AppTabletScreenController.afterPreload(), stage.width=" + myWidth + ", stage.height=" + myHeight);
		}
	}

	/**
	 * On each options change this listener refreshes the swipe setting and posts an invalidate,
	 * which leads to a new layout. It does nothing once the screen is disposed.
	 */
	private Listener optionsListener = (Listener<Event>) event -> {
		if (isDisposed()) return;
		updateDisclosure();
		getThreadController().post(() -> {
			invalidate();
			return null;
		});
	};

	/**
	 * This is called once after creation and again from the options listener, so the HUD always
	 * follows the current swipe preference.
	 */
	private void updateDisclosure() {
		boolean disclosure = HostPreferences.isHudSwipeEnabled();
		// The preference is read on the calling thread, and only the HUD update runs on the
		// HUD's thread, skipped once the screen is disposed.
		getThreadController().post(() -> {
			if (isDisposed()) return null;
			headerPanel.setSwipeEnabled(disclosure);
			return null;
		});
	}
}
