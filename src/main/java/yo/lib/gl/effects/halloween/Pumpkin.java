/*
 * Shows a pumpkin actor with a day sprite and a night sprite group that glows when the scene is
 * dark and the pumpkin's light is on. Stage model changes that flag all or light call updateLight.
 * That method starts or stops tap listening, recolors both layers for the actor's distance, and
 * shows or hides the night layer. A tap flips the light flag, relights, and plays a click panned
 * to the pumpkin's screen position. tick animates the alpha of the night body and inner glow only
 * while the night layer is visible.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.gl.util.TapListener;

import app.core.DeviceFlags;
import support.core.DebugFlags;
import app.color.ColorMatrix;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import engine.display.Rectangle;
import app.event.Event;
import app.event.Listener;
import app.sprite.Sprite;
import app.sprite.MotionEventWrapper;
import app.signal.DataEvent;
import app.sound.SoundPlayer;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Pumpkin extends LandscapeActor {
	/**
	 * Changes arriving after disposal are dropped, and only deltas touching light reach
	 * updateLight.
	 */
	private Listener onStageModelChange = (Listener<Event>) (event) -> {
		if (isDisposed()) {
			return;
		}
		YoStageModelDelta delta = (YoStageModelDelta)(((DataEvent)event).data);
		if (delta.all || delta.light) {
			updateLight();
		}
	};

	/**
	 * Registered only while the scene is dark, so taps in daylight do nothing.
	 */
	private TapListener.Callback onTap = new TapListener.Callback() {
		@Override
		public void handle(MotionEventWrapper event) {
			myIsLightOn = !myIsLightOn;
			updateLight();
			makeTapSound(myIsLightOn);
		}
	};

	/**
	 * Ambient luminance below this value counts as dark for both the tap listener and the night
	 * layer.
	 */
	public float luminanceDark = 0.5f;
	private boolean myIsLightOn = true;
	private DisplayObject myDayOb;
	private DisplayContainer myNightOb;
	private DisplayObject myNightBodyOb;
	private DisplayObject myNightInnerGlowOb;
	private boolean myTapListening = false;
	/**
	 * Phase grows by speed per millisecond in tick and restarts at 0 once it passes
	 * myGlowPhaseMax.
	 */
	private float myGlowPhase = 0;
	private float myGlowPhaseMax = 1;
	private float myGlowPhaseSpeed = 0.001f;
	private float[] colorTransform = ColorMatrix.INSTANCE.newIdentity();
	private float[] airColorTransform = ColorMatrix.INSTANCE.newIdentity();
	private Point2 myTempPoint = new Point2();
	private TapListener myTapListener = new TapListener();

	public Pumpkin(LandscapeView landscapeView) {
		super(landscapeView, new DisplayContainer());
		name = "pumpkin";
		setInteractive(true);
		SpriteTree spriteTree = landscapeView.getYostage().getTextureController().landscapeShareTask.getSpriteTree();
		Sprite sprite = (Sprite)spriteTree.build("PumpkinDay");
		sprite.name = "day";
		myDayOb = sprite;
		getContainer().addChild(myDayOb);
		myNightOb = (DisplayContainer)spriteTree.build("PumpkinNight");
		myNightOb.name = "night";
		getContainer().addChild(myNightOb);
		myNightBodyOb = myNightOb.getChildByName("body");
		myNightInnerGlowOb = myNightOb.getChildByName("innerGlow");
		Point2 r = new Point2();
		// Width and height take the measured sprite size before clamping, so only the hit
		// rectangle is enlarged.
		DisplayUtil.INSTANCE.measure(this, r);
		setWidth(r.getX());
		setHeight(r.getY());
		// Keep the hit area at least 30 density units on each side
		r.setX(Math.max(r.getX(), 30 * DeviceFlags.dpiScale));
		r.setY(Math.max(r.getY(), 30 * DeviceFlags.dpiScale));
		// The hit rectangle is centered on the actor origin.
		setHitRect(new Rectangle(-r.getX() / 2, -r.getY() / 2, r.getX(), r.getY()));
		landscapeView.getStageModel().onChange.add(onStageModelChange);
		// Initial sync so the night layer and tap listener match the light at creation time.
		updateLight();
	}

	private void makeTapSound(boolean value) {
		LandscapeView landscapeView = this.landscapeView;
		SoundPlayer soundPool = landscapeView.getYostage().getSoundPool();
		if (soundPool == null) {
			return;
		}

		SoundPlayer.Sound sound = soundPool.load("yolib/" + "light_switch_1");
		// Only x is reset; y is never written, so it stays 0 from construction.
		myTempPoint.setX(0);
		Point2 global = localToGlobal(myTempPoint);
		float x = landscapeView.dob.globalToLocal(global).getX();
		// Maps x across the landscape width to a pan of -1..1: x=0 gives -1, x=width/2 gives 0,
		// x=width gives 1, and outside values are clamped.
		sound.pan = Math.min(1, Math.max(-1, 2 * (x / landscapeView.getWidth()) - 1));
		sound.volume = (float)Math.min(1, Math.max(0, 0.2));
		sound.play();
	}

	private void updateLight() {
		LandscapePart landscapeView = this.landscapeView;
		if (landscapeView == null) {
			return;
		}
		if (landscapeView.isDisposed) {
			if (DebugFlags.crashlyticsEnabled) {
				// With DebugFlags.crashlyticsEnabled set this throws; otherwise it returns without
				// relighting.
				throw new RuntimeException("Landscape is already disposed, landscape=" + this.landscapeView.getLandscape());
			}
			return;
		}
		YoStageModel stageModel = landscapeView.getStageModel();
		float luminance = stageModel.light.findAmbientLightLuminance();
		boolean darkLight = luminance < luminanceDark;
		// The night layer needs both darkness and the light toggled on, while tap listening
		// depends only on darkness, so a switched-off pumpkin can be relit at night.
		boolean dark = darkLight && myIsLightOn;
		// Starts or stops only on a change, so the listener is never started twice.
		if (myTapListening != darkLight) {
			myTapListening = darkLight;
			if (darkLight) {
				myTapListener.start(this, onTap);
			} else {
				myTapListener.stop();
			}
		}
		float distance = this.distance;
		// NaN means no explicit distance, so it is derived in meters from world z: worldZ 400 at
		// 100 pixels per meter gives 4.
		if (Float.isNaN(distance)) {
			distance = getWorldZ() / this.landscapeView.getPixelsPerMeter();
		}
		stageModel.findColorTransform(colorTransform, distance);
		// The "light" variant colors the glowing night layer.
		stageModel.findColorTransform(airColorTransform, distance, "light");

		myDayOb.setColorTransform(colorTransform);
		myNightOb.setVisible(dark);
		if (dark) {
			myNightOb.setColorTransform(airColorTransform);
		}
	}

	@Override
	public void doDispose() {
		landscapeView.getStageModel().onChange.remove(onStageModelChange);
		// Stops the listener only if updateLight started it.
		if (myTapListening) {
			myTapListener.stop();
		}
		super.doDispose();
	}

	@Override
	public void tick(long timeMs) {
		super.tick(timeMs);

		// While hidden the glow pauses, keeping its phase.
		if (!myNightOb.isVisible()) {
			return;
		}
		myGlowPhase += timeMs * myGlowPhaseSpeed;
		// A new cycle picks a max in 0.5..1 (random*0.8+0.5 spans 0.5..1.3, clamped to 1) and a
		// speed of 0.05..0.45 per 1000 ms.
		if (myGlowPhase > myGlowPhaseMax) {
			myGlowPhase = 0;
			myGlowPhaseMax = (float)Math.min(1, Math.random() * 0.8 + 0.5);
			myGlowPhaseSpeed = (float)((Math.random() * 0.4f + 0.05f) / 1000);
		}
		// Triangle wave: 0 at phase 0, peak myGlowPhaseMax at half of it, back to 0 at the max;
		// with max 1, phase 0.25 gives 0.5.
		double mid = myGlowPhaseMax - Math.abs(myGlowPhase - myGlowPhaseMax / 2) * 2;

		// Body alpha spans 0.2..0.8; the inner glow below spans 0.4..1.2, clamped to 1.
		float bodyAlpha = (float)Math.min(1, 0.2 + mid * 0.6);
		myNightBodyOb.setAlpha(bodyAlpha);

		float innerGlowAlpha = (float)Math.min(1, 0.4 + mid * 0.8);
		myNightInnerGlowOb.setAlpha(innerGlowAlpha);
	}
}
