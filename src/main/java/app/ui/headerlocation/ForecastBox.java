/*
 * Abstract screen box that owns the dimming shade, the sliding expandable panel, the header
 * panel's animated y and the HUD offset that the time indicator reads. attach() starts the layer
 * panel, creates the HUD offset, subscribes to landscape changes and resizes, and then calls the
 * subclass createLayers(), which fills the protected panel fields that later methods dereference.
 * beginSlide(), updateSlide() and reveal() form one gesture: the first records where it began, the
 * second maps each phase onto the expandable, and the last settles it. Disposal unhooks listeners
 * before the children are disposed.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.HudReadConflict;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.gl.util.RsBox;

import app.core.DeviceFlags;
import app.core.RsSystemContext;
import app.core.tween.Tween;
import app.core.tween.TweenListener;
import engine.display.DisplayObject;
import app.event.Event;
import app.event.Listener;
import app.core.engine.view.camera.Density;
import engine.lib.core.ui.text.FontStyles;
import app.sprite.RootContainer;
import app.core.sprite.text.TextField;
import app.core2.App;
import app.core2.ui.InspectorController;
import app.core2.ui.LayerPanel;
import app.core2.ui.PopupMessage;
import app.core2.ui.bar.WeatherBar;
import app.core2.ui.bottombar.BottomBar;
import app.core2.ui.game.GameBox;
import app.core2.ui.hint.AnimatedHint;
import app.debug.DebugPanel;
import yo.activity.MainFragment;
import yo.host.model.settings.SlideSettings;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;

public abstract class ForecastBox extends RsBox {
	/**
	 * Choices for moveToLayer(): ABOVE inserts the shade one index past the header panel, and TOP
	 * inserts it at the header panel's own index.
	 */
	public static int POSITION_ABOVE = 1;
	public static int POSITION_TOP = 2;
	public YoStage stage;
	public float alphaOffset = 0;
	protected RootContainer background;
	protected App context;
	protected DebugPanel dataPanel;
	protected ForecastController topBar;
	protected HeaderController settings;
	private HudReadConflict hudOffset;
	private LayerPanel layerPanel;
    protected int layoutMode = 0;
    protected DisplayObject overlay;
	protected InspectorController expandable;
	protected AnimatedHint contentBar;
	protected ClockPanel sideMenu;
	protected SearchHintButton sidePanel;
	protected WeatherBar weatherBar;
	protected AlertController weatherBackground;
	protected BottomBar infoBar;
	private Tween fadeAnimator;
	protected ExtraPanel cursorPanel;
	protected ActionBarController dayPanel;
	protected SunPanel hudPanel;
	protected ForecastTimeBarView timeBarController;
	protected HudLayer headerPanel;
	private Tween offsetAnimation;
	/**
	 * NaN never equals anything, so the first setYPosition() call always proceeds and creates the
	 * tween.
	 */
	private float yPosition = Float.NaN;
	private Landscape landscape;
	protected ForecastBoxView forecastBox;
	/**
	 * Posts to the system dispatcher instead of running inline, and skips the call if this box was
	 * disposed before the task ran.
	 */
	protected Listener invalidateListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			RsSystemContext.getInstance().dispatcher.post(() -> {
				if (ForecastBox.this.isDisposed()) return null;
				((MainFragment)context.getFragment()).showSearchOptions();
				return null;
			});
		}
	};
	/**
	 * startPhase is the gesture phase when beginSlide() ran, and startValue is the expandable's
	 * phase at that moment.
	 */
	private float startPhase = 0;
	private float startValue = 0;
	private boolean pendingShow;
	protected GameBox gameBox;
	protected AlarmPromptView snoozePrompt;
	protected ForecastTimeIndicatorView indicator;

	/**
	 * The shade is kept out of the display tree until moveToLayer() or fadeShade() inserts it.
	 * fadeAnimator tweens its alpha.
	 */
	public ForecastBox(App context) {
		this.context = context;
		background = new RootContainer();
		background.setColor(0);
		fadeAnimator = Tween.ofFloat(background, "alpha");
	}


	public App getContext() {
		return context;
	}

	public AnimatedHint getContentBar() {
		return contentBar;
	}

	public ForecastController getTopBar() {
		return topBar;
	}

	public HeaderController getSettings() {
		return settings;
	}

	public HudLayer getHeaderPanel() {
		return headerPanel;
	}

	public HudReadConflict getHudOffset() {
		return hudOffset;
	}

	public InspectorController getExpandable() {
		return expandable;
	}

	public ActionBarController getDayPanel() {
		return dayPanel;
	}

	public int getLayoutMode() {
		return layoutMode;
	}

	public LayerPanel getLayerPanel() {
		return layerPanel;
	}

	public ForecastTimeBarView getTimeBarController() {
		return timeBarController;
	}

	public ForecastTimeIndicatorView getIndicator() {
		return indicator;
	}

	public AlarmPromptView getSnoozePrompt() {
		return snoozePrompt;
	}

	/**
	 * At a phase of exactly 0 or 1 the slide is completed as it stands. Otherwise it settles open
	 * past 0.5, so 0.6 opens and 0.3 closes. Touches on the top bar and the time bar, which
	 * beginSlide() blocked, are restored in every case.
	 */
	public void reveal() {
		if (pendingShow) {
			pendingShow = false;
			float expand = expandable.getSlidePhase();
			boolean opened = expand > 0.5;
			if (expand == 0 || expand == 1) {
				expandable.completeSlide();
			} else {
				expandable.settle(opened);
			}

		}
		topBar.getView().setInteractive(true);
		timeBarController.ensureTimeBar().setInteractive(true);
	}

    /**
     * The current landscape, if there is one, gets the resize listener and is remembered, so it
     * can be unhooked when it is replaced or on dispose.
     */
    public void attach() {
		layerPanel = new LayerPanel(context, getStage());
		layerPanel.start();

		hudOffset = new HudReadConflict();

        stage.onLandscapeChange.add(landscapeListener);
        Landscape landscape4 = stage.getLandscape();
        if (landscape4 != null) {
            landscape4.onResize.add(resizeListener);
            landscape = landscape4;
        }

		createLayers();

		dataPanel = new DebugPanel(context);
		dataPanel.register();

		weatherBar = new WeatherBar(context);
		weatherBar.start();

	}

	public void animateOpen(boolean force) {
		fadeShade(force, force ? 800 : 1600, 0.4f);
	}

    protected abstract void createLayers();

	/**
	 * doSlide stays false only when slides are restricted on this device and the stage has them
	 * off. The slide is taken over only if the expandable is already sliding or slides are enabled
	 * in settings. The panel's open state must also differ from jump, which means a jump for a
	 * closed panel and a non-jump for an open one.
	 */
	public void beginSlide(float phase, boolean jump) {
		this.startPhase = phase;
		boolean doSlide = getStage().getSlideEnabled();
		if (!DeviceFlags.slideRestricted || doSlide) doSlide = true;
		pendingShow = doSlide && (expandable.isSliding() || SlideSettings.isEnabled()) 
				&& expandable.getPanel().isOpen() != jump;
		if (pendingShow) {
            if (!jump) {
                expandable.getHandle().setExpandable(false);
            }
			// Starts from the resting phase (1 when open, 0 when closed), or from the live phase
			// when a slide is already running, so the panel does not snap.
			startValue = (expandable.getPanel().isOpen())? 1 : 0;
			if (expandable.isSliding()) {
				startValue = expandable.getSlidePhase();
			}

            expandable.startSlide(jump);
        }
        topBar.getView().setInteractive(false);
        timeBarController.ensureTimeBar().setInteractive(false);
	}

    /**
     * Animates the header panel to y over 250 ms. The first call also sets y directly while
     * creating the tween. A running tween is cancelled and restarted toward the new target, and an
     * unchanged value is ignored.
     */
    protected void setYPosition(float y) {
		if (yPosition != y) {
			yPosition = y;
			Tween anim = offsetAnimation;
			if (anim == null) {
                 anim = Tween.ofFloat(headerPanel, "y");
                 anim.setDuration(250);
                 offsetAnimation = anim;
                 headerPanel.setY(y);
			}
			anim.setValues(y);
			if (anim.isRunning()) anim.cancel();
			anim.start();
		}
	}

    /**
     * Moves the resize subscription from the old landscape to the new one, so only the current
     * landscape reports resizes, then recomputes the offset.
     */
    private Listener landscapeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            Landscape landscape4 = stage.getLandscape();
            if (landscape != landscape4) {
                if (landscape != null) {
                    landscape.onResize.remove(resizeListener);
                }
                landscape = landscape4;
                if (landscape4 != null) landscape4.onResize.add(resizeListener);
            }
            updateHudOffset();
        }
    };

    /**
     * Turns the landscape's HUD conflict level into a y in this box. Example: land height 1000,
     * level 200, vector scale 1, land scale 0.5 and box height 900 give 0.5 * (-1000 + 200) + 900
     * = 500. With no landscape, or a level of -1, the offset stays -1.
     */
    private void updateHudOffset() {
        float dy = -1;
        Landscape landscape4 = stage.getLandscape();
        int level = landscape4 == null ? -1 : landscape4.info.getManifest().getDefaultView().getHudConflictLevel();
        if (level != -1) {
            LandscapeView landscapeView = landscape4.getView();
            LandPart land = landscapeView.getLand();
            float vectorScale = landscapeView.getVectorScale();
            float realLevel = vectorScale * level;
            dy = land.getScale() * (-land.getHeight() + realLevel) + getHeight();
            dy = (int)dy;
        }
        hudOffset.setLevel((int)dy);
    }

    private Listener resizeListener = (e) -> {
        updateHudOffset();

    };

    /**
     * The cursor alpha follows the raw phase. When the slide was taken over, the expandable moves
     * by the change since beginSlide(), clamped to 0..1. Example: started open (1) at phase 0.2, a
     * phase of 0.5 gives min(1, 1.3) = 1, and a phase of -0.4 gives 0.4.
     */
    public void updateSlide(float phase) {
		float cursorAlpha = phase;
		timeBarController.getTimeBar().getCursor().setAlphaPhase(cursorAlpha);
		if (pendingShow) {
			float controlPhase = Math.min(1, Math.max(0, startValue + phase - startPhase));
			expandable.setSlidePhase(controlPhase);
		}
	}

	public void addGameBox(GameBox gameBox) {
		addChild(gameBox);
		this.gameBox = gameBox;
		invalidate();
		apply();
	}

	/**
	 * AlarmPromptView uses this to show or remove the shade just above the header panel.
	 */
	public void setContentVisible2(boolean value) {
		moveToLayer(value, POSITION_ABOVE);
	}

	public void removeGameBox() {
		if (gameBox == null) {
			throw new Error("myGameBox is null");
		}
		removeChild(gameBox);
		gameBox = null;
		invalidate();
	}

	/**
	 * Shows msg for 4000 ms below the header panel, centred and at most 600 scaled units wide, and
	 * dims the shade to 0.4 over 800 ms. When the popup finishes, the shade fades over 1600 ms and
	 * is then removed, unless this box was disposed in the meantime.
	 */
	public void showMessage(String msg) {
		App app = getContext();
		Density pic = app.getStageHolder().getStage().getCamera();
		FontStyles f2 = pic.getFontStyles();
		PopupMessage popup = new PopupMessage(f2, this);
		float w = getWidth();
		popup.setX(w / 2);
		HudLayer hudPanel4 = getHeaderPanel();
		float y = hudPanel4.getHeight();
		popup.setY(y);
		popup.setAnchor(PopupMessage.ANCHOR_TOP);
		popup.setHorizontalPadding(1.2f);
		popup.setVerticalPadding(2.4f);
		long time = 4000;
		popup.setDuration(time);
		TextField label1 = popup.getLabel();
		label1.setText(msg);
		float max = 600 * pic.getScale();
		label1.setMaxWidth(max);
		fadeShade(true, 800, 0.4f);
		popup.onFinish.addOnce((Listener<Event>) e -> {
			if (isDisposed()) return;
			fadeShade(false, 1600, 0);
		});
		popup.start();
	}

	/**
	 * A repeated mode is ignored. Otherwise every dependent panel is told, after invalidate() has
	 * been queued.
	 */
	public void setLayoutMode(int mode) {
		if (layoutMode == mode) return;
		layoutMode = mode;
		invalidate();
		dayPanel.onLayoutModeChange();
		indicator.refresh();
		expandable.onLayoutModeChange();
		cursorPanel.onLayoutModeChange();
		hudPanel.onLayoutModeChange();
		weatherBackground.onLayoutModeChange();
	}

	public void setShadeInteractive(boolean v) {
		background.setInteractive(v);
	}

    /**
     * Inserting or removing the shade resets its alpha to 0.5. fadeShade() sets it to 0 straight
     * after inserting, so its fade starts transparent.
     */
    public void moveToLayer(boolean v, int layerType) {
		int layer = (layerType == POSITION_ABOVE)
                ? getChildren().indexOf(headerPanel) + 1
                : getChildren().indexOf(headerPanel);
		DisplayUtil.nestAt(this, background, v, layer);
		background.setAlpha(0.5f);
		invalidate();
	}

    /**
     * A fade-out adds a one-shot listener that removes the shade when the tween completes. A
     * fade-in inserts the shade only when it has no parent, so a shade that is already shown fades
     * from its current alpha.
     */
    public void fadeShade(boolean toVisible, long duration, float targetAlpha) {
		fadeAnimator.setDuration(duration);
		if (toVisible && background.parent == null) {
			moveToLayer(true, POSITION_TOP);
			background.setAlpha(0);
		}

		if (!toVisible) {
			fadeAnimator.addListener(new TweenListener() {
				@Override
				public void onComplete(Tween tween) {
					fadeAnimator.removeListener(this);
					setContentVisible2(false);
				}
			});
		}

		fadeAnimator.setValues(targetAlpha);
		fadeAnimator.start();
	}

	/**
	 * The landscape and content bar cleanup runs only if attach() ran, which a non-null layerPanel
	 * shows.
	 */
	@Override
	protected void doBeforeChildrenDispose() {
		if (fadeAnimator.isRunning()) {
			fadeAnimator.cancel();
			fadeAnimator = null;
		}
		if (background != null) {
			background.dispose();
			background = null;
		}
		if (layerPanel != null) {
            stage.onLandscapeChange.remove(landscapeListener);
            if (landscape != null) {
                landscape.onResize.remove(resizeListener);
                landscape = null;
            }
			if (contentBar != null) {
				contentBar.dispose();
				contentBar = null;
			}
		}
		if (dataPanel != null) {
			dataPanel.unregister();
			dataPanel = null;
		}
		if (weatherBar != null) {
			weatherBar.stop();
			weatherBar = null;
		}
		if (sideMenu != null) {
			sideMenu.dispose();
			sideMenu = null;
		}
	}

	@Override
	protected void doDispose() {
		if (layerPanel != null) {
			layerPanel.dispose();
			layerPanel = null;
		}
		hudOffset = null;
		stage = null;
		super.doDispose();
	}
}
