/*
 * A landscape actor ghost that fades in after start, bobs on a sine wave, fades out when its life
 * timer runs out and then dispatches onFinish. Stage-model light changes recolor the body and
 * face, each with either the full or the "light" color transform, and they also set the target
 * alpha from darkness. A tap flaps the wings, giving upward velocity and extra life, and plays a
 * random sound panned by screen x and attenuated by depth. Ticking before start finishes the ghost
 * at once, because the timer starts at -1 and the alpha at 0.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.gl.actor.NamedActor;
import rs.lib.gl.util.TapListener;
import rs.lib.util.RandomUtils;

import app.color.ColorMatrix;
import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;
import app.signal.Signal;
import app.sound.SoundPlayer;

import engine.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Ghost extends LandscapeActor {
	private static final int IDLE = 0;
	private static final int FLOAT = 1;
	private static final int FINISH = 2;

	private Listener<Event> onStageModelChange = event->{
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
		if(delta.all || delta.light) {
			updateLight();
		}		
	};

	private TapListener.OnTap onTap = tap ->{
		wingsFlap();
		makeTapSound();
	};

	public String[] tapSoundNames = new String[]{
		"man_laugh-01",
		"woman_laugh-01",
		"dog-08",
		"horse_neigh-01",
		"sheep1",
	};

	public Signal onFinish = new Signal<>();

	/**
	 * Moves IDLE to FLOAT in start and to FINISH in finish; tick does nothing once FINISH is
	 * reached.
	 */
	private int myState = IDLE;
	public float lifeDelayMs = 5000;
	public boolean applyLightToBody = true;
	public boolean applyLightToFace = false;
	
	/**
	 * Negative means expired or not started.
	 */
	private float myLifeTimerMs = -1;
	private boolean myActive = false;
	private float myBodyAlpha = 1;
	private float myTargetAlpha = 1;
	/**
	 * Alpha change per millisecond; 0.0002 covers a full 0 to 1 fade in 5000 ms.
	 */
	private float myAlphaSpeed = 0.0002f;
	private float myYPhase = 0;
	/**
	 * Added per tick, not per millisecond, so one bob cycle takes 100 ticks.
	 */
	private float myYPhaseSpeed = 0.01f;
	private float myBaseY = 0;
	private float myFlyAltitude = 0;
	/**
	 * Depth at which the tap volume is 0.4; the owner must set it before any tap.
	 */
	public float identityVolumeZ = Float.NaN;

	private float[] ct = ColorMatrix.INSTANCE.newIdentity();
	private float[] airCt = ColorMatrix.INSTANCE.newIdentity();

	private TapListener myTapListener;
	private DisplayObject myBodyOb;
	private DisplayObject myFaceOb;

	public Ghost(LandscapeView view, DisplayObject dob, String idBase) {
		super(view, dob);

		name = idBase;

		myTapListener = new TapListener();

		setInteractive(true);
		myBodyOb = getContainer().getChildByName("body");
		myBodyOb.setAlpha(0.6f);
		myFaceOb = getContainer().getChildByName("face");
		view.getStageModel().onChange.add(onStageModelChange);
		updateLight();
		// Starts invisible; tick fades toward myTargetAlpha.
		setAlpha(0);

		myTapListener.add(this, onTap);
	}
	
	/**
	 * Restores the base height so the ghost ends where it started floating.
	 */
	private void finish() {
		setWorldY(myBaseY);
		myState = FINISH;
		onFinish.dispatch(new NamedActor("ghost", this));
	}

	private void makeTapSound() {
		SoundPlayer p = landscapeView.getYostage().getSoundPool();
		if(p == null) return;

		SoundPlayer.Sound s = p.load("yolib/" + RandomUtils.pickRandomStringValue(tapSoundNames));

		// Maps screen x from 0..width to -1..1, e.g. the view center gives pan 0; the result is
		// clamped below.
		float pan = getScreenX()/landscapeView.getWidth()*2 - 1;

		float iz = identityVolumeZ;
		// The owner sets identityVolumeZ; the NaN default would make the volume NaN.
		if(Float.isNaN(iz))
			throw new Error("identityVolumeZ is not defined");
		
		float z = myWorldZ;
		
		s.pan = Math.min(1, Math.max(-1, pan));
		
		// Inverse-square falloff: at z = iz the volume is 0.4, and at z = 2*iz it is 0.1, clamped
		// to 0..1.
		s.volume = Math.min(1, Math.max(0,  iz*iz / (z*z) * 0.4f));
		
		s.play();
	}

	private void updateFade() {
		// 1 in the dark and 0.7 otherwise; an inactive ghost targets 0 to fade out.
		myTargetAlpha = landscapeView.getStageModel().light.isDarkForHuman() ? 1 : 0.7f;
		
		if(!myActive) myTargetAlpha = 0;
	}



	private void updateLight() {
		if(landscapeView == null) {
			return;
		}

		// Uses the distance field when set; otherwise derives meters from world z and the view's
		// pixels per meter.
		float distance = this.distance;
		if(Float.isNaN(distance)) {
			distance = getWorldZ() / landscapeView.getView().getPixelsPerMeter();
		}
		
		YoStageModel sm = landscapeView.getStageModel();
		sm.findColorTransform(ct, distance);
		sm.findColorTransform(airCt, distance, "light");
		myBodyOb.setColorTransform(applyLightToBody ? ct : airCt);
		myBodyOb.setAlpha(myBodyAlpha);
		myFaceOb.setColorTransform(applyLightToFace ? ct : airCt);
		myFaceOb.setAlpha(1);
		updateFade();
	}
	
	@Override
	public void doDispose() {
		landscapeView.getStageModel().onChange.remove(onStageModelChange);
		myTapListener.remove();
		super.doDispose();
	}

	public void setBodyAlpha(float value) {
		myBodyAlpha = value;
		myBodyOb.setAlpha(value);
	}

	public void start() {
		myActive = true;
		myState = FLOAT;
		myLifeTimerMs = lifeDelayMs;
		myBaseY = getWorldY();
		myFlyAltitude = 0;
		vy = 0;
		updateLight();
	}

	@Override
	public void tick(long delta) {
		super.tick(delta);

		if(myState == FINISH) return;
		
		// Steps alpha toward the target by myAlphaSpeed*delta and clamps on overshoot, e.g. 0.99 +
		// 0.02 = 1.01 snaps to 1; reaching 0 while inactive finishes.
		if(getAlpha() != myTargetAlpha) {
			float da = myAlphaSpeed*delta;
			if(myTargetAlpha < getAlpha()) da = -da;
			setAlpha(getAlpha() + da);
			if((da > 0) == (getAlpha() > myTargetAlpha)) {
				setAlpha(myTargetAlpha);
				if(myTargetAlpha == 0 && !myActive) finish();
			}
		}

		if(myState == FINISH) return;

		// On expiry the ghost deactivates; if it is already invisible it finishes now, otherwise
		// updateFade sets target 0 for a fade-out.
		myLifeTimerMs -= delta;
		if(myLifeTimerMs < 0) {
			myLifeTimerMs = -1;
			myActive = false;
			if(getAlpha() == 0) {
				finish();
				return;
			}
			updateFade();
		}

		float scale = landscapeView.getVectorScale();

		// vy is negative after a flap and f pulls it back; altitude is clamped at 0 and motion
		// stops on return to the base.
		if(vy != 0) {
			float f = getZScale()*0.00002f*scale;
			vy += f * delta;

			myFlyAltitude += vy * delta;
			myFlyAltitude = Math.min(0, myFlyAltitude);
			if(myFlyAltitude == 0)
				vy = 0;
		}

		myYPhase += myYPhaseSpeed;
		myYPhase %= 1;

		// Height is the base offset by the flap altitude plus a 10-unit sine bob scaled by depth
		// and vector scale.
		setWorldY((float)(myBaseY - (myFlyAltitude + 10*Math.sin(myYPhase*Math.PI*2)*getZScale()*scale)));

	}

	/**
	 * Adds 5000 ms of life but leaves myActive untouched, so it does not revive a ghost that is
	 * already fading out.
	 */
	public void wingsFlap() {
		vy = (float) (-0.15 * getZScale()*landscapeView.getVectorScale());
		myLifeTimerMs += 5000;
	}
}
