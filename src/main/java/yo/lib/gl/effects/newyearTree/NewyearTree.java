/*
 * Drives a prebuilt tree container whose named children are the background, branches, day and
 * night stars, two ball groups and a garland. Each ball is tinted once at random. The tree is
 * relit whenever the stage model reports a light change or the container is added to stage. When
 * isDarkForHuman holds, the branches and balls get a dimmed transform built from the "light"
 * transform. The night star shows unless a tap has switched it off, and the garland gets the same
 * light transform. dispose removes the stage model and stage listeners and disposes the garland.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.gl.util.TapListener;

import support.core.Logger;
import app.color.ColorMatrix;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import app.event.Event;
import app.event.Listener;
import app.sprite.MotionEventWrapper;
import app.signal.DataEvent;
import app.sound.SoundPlayer;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * Palette for ball tints; each ball picks one entry uniformly.
	 */
	private static final int[] COLORS = new int[] {
		0xD62C2C, 0x952BC2, 0xD91C73,
		0xE59902, 0xFFE034, 0x67A461,
		0x2F45D8, 0x2987C9, 0xffffff };

	/**
	 * Relights each time the container is added to stage.
	 */
	private Listener onAdded = (Listener<Event>) (e) -> {
		updateLight();
	};

	/**
	 * Empty, but added and removed symmetrically with onAdded.
	 */
	private Listener onRemoved = (Listener<Event>) (e) -> {
	};
	private Listener onStageModelChange = (Listener<Event>) (event) -> {
		YoStageModelDelta delta = (YoStageModelDelta)(((DataEvent)event).data);
		if (delta.all || delta.light) {
			updateLight();
		}
	};

	private TapListener.Callback onTap = new TapListener.Callback() {
		@Override
		public void handle(MotionEventWrapper event) {
			makeTapSound();
			myIsStarOn = !myIsStarOn;
			updateLight();
		}
	};

	/**
	 * Stays NaN until the owner assigns it and is passed as-is to findColorTransform.
	 */
	public float distance = Float.NaN;
	private LandscapeView myLandscapeView;
	private DisplayContainer myContainer;
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	private DisplayContainer myBallsFrontContainer;
	private DisplayContainer myBallsBackContainer;
	private Garland myGarland;
	private boolean myTapListening = false;

	private Point2 myTempPoint = new Point2();
	private boolean myIsStarOn = true;
	/**
	 * ct holds the ground transform; ct2 is scratch space for the dark branch and ball transform.
	 */
	private float[] ct = ColorMatrix.INSTANCE.newIdentity();
	private float[] ct2 = ColorMatrix.INSTANCE.newIdentity();
	private TapListener myTapListener = new TapListener();
	private float[] airColorTransform = ColorMatrix.INSTANCE.newIdentity();

	public NewyearTree (LandscapeView landscapeView, DisplayContainer container) {
		myLandscapeView = landscapeView;
		myContainer = container;
		myContainer.name = "newyearTree";
		myBackgroundOb = container.getChildByName("background");
		myBranchesOb = myContainer.getChildByName("branches");
		myStarDayOb = myContainer.getChildByName("starDay");
		myStarNightOb = myContainer.getChildByName("starNight");
		myBallsFrontContainer = (DisplayContainer)myContainer.getChildByName("ballsFront");
		myBallsBackContainer = (DisplayContainer)myContainer.getChildByName("ballsBack");
		// Balls are tinted only here, so their colors stay fixed for the tree's lifetime.
		updateBallColors();

		DisplayContainer garlandContainer = (DisplayContainer)myContainer.getChildByName("garland");
		YoStageModel stageModel = landscapeView.getStageModel();
		myGarland = new Garland(garlandContainer, stageModel.ticker);
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000;
		myGarland.setStyle(4);
		
		stageModel.onChange.add(onStageModelChange);

		myContainer.getOnAddedToStage().add(onAdded);
		myContainer.getOnRemovedFromStage().add(onRemoved);
		// The container starts non-interactive; taps are handled by the TapListener that
		// updateLight starts.
		myContainer.setInteractive(false);
	}
	
	private void makeTapSound() {
		SoundPlayer soundPool = myLandscapeView.getYostage().getSoundPool();
		if (soundPool == null) {
			return;
		}

		SoundPlayer.Sound sound = soundPool.load("yolib/" + "light_switch_1");
		myTempPoint.setX(0);
		Point2 global = myContainer.localToGlobal(myTempPoint);
		float x = myLandscapeView.dob.globalToLocal(global).getX();
		sound.pan = Math.min(1, Math.max(-1, 2 * (x / myLandscapeView.getWidth()) - 1));
		sound.volume = (float)Math.min(1, Math.max(0, 0.2));
		sound.play();
	}

	private void updateBallColors() {
		updateBallColorsInContainer(myBallsFrontContainer);
		updateBallColorsInContainer(myBallsBackContainer);
	}

	private void updateBallColorsInContainer(DisplayContainer container) {
		int n = container.getChildren().size();
		// Each child of a ball group is cast to DisplayContainer, and children without a "color"
		// child are skipped.
		for (int i = 0; i < n; i++) {
			DisplayContainer c = (DisplayContainer)container.getChildAt(i);
			DisplayObject colorOb = c.getChildByName("color");
			if (colorOb == null) continue;
			float[] ct2 = colorOb.requestColorTransform();
			// index = floor(9 * random), always 0..8.
			int index = (int)(COLORS.length * Math.random());
			ColorMatrix.setColorScale(ct2, COLORS[index]);
			colorOb.applyColorTransform();
		}
	}

	private void updateLight() {
		LandscapePart landscapeView = myLandscapeView;
		if (landscapeView == null) return;
		// Darkness comes from isDarkForHuman, not from a luminance threshold.
		boolean darkLight = landscapeView.getStageModel().light.isDarkForHuman();
		if (myTapListening != darkLight) {
			myTapListening = darkLight;
			if (darkLight) {
				myTapListener.start(myContainer, onTap);
			} else {
				myTapListener.stop();
			}
		}

		myLandscapeView.getStageModel().findColorTransform(airColorTransform, distance, "light");
		myLandscapeView.getStageModel().findColorTransform(ct, distance, "ground");
		// This local shadows the field; by day branches and balls share the ground transform ct.
		float[] ct2 = ct;
		if (darkLight) {
			// In the dark the field is set to a gray scale, combined with the light transform, and
			// written back into the field on every call.
			ColorMatrix.setColorScale(this.ct2, 0x707070);
			ColorMatrix.multiply(this.ct2, airColorTransform, this.ct2);
			ct2 = this.ct2;
		}
		myBackgroundOb.setColorTransform(ct);
		myBranchesOb.setColorTransform(ct2);
		myStarDayOb.setColorTransform(ct);
		// The night star needs darkness and the star toggled on.
		boolean visible = darkLight && myIsStarOn;
		myStarNightOb.setVisible(visible);
		if (visible) {
			myStarNightOb.setColorTransform(airColorTransform);
		}
		myBallsFrontContainer.setColorTransform(ct2);
		myBallsBackContainer.setColorTransform(ct2);

		if (myGarland == null) {
			Logger.logInfo("myGarland is null");
		}
		// The garland is relit with the light transform and the dark flag.
		myGarland.updateLight(airColorTransform, darkLight);
	}
	
	public void dispose() {
		// The listener is cleared only if it was running.
		if (myTapListening) {
			myTapListener.stop();
			myTapListening = false;
			myTapListener = null;
		}

		myGarland.dispose();
		myGarland = null;
		myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
		// Cleared so a later updateLight returns early.
		myLandscapeView = null;
		myContainer.getOnAddedToStage().remove(onAdded);
		myContainer.getOnRemovedFromStage().remove(onRemoved);
	}

	public DisplayContainer getContainer() {
		return myContainer;
	}

	/**
	 * Play state affects only the garland.
	 */
	public void setPlay(boolean value) {
		myGarland.setPlay(value);
	}
}
