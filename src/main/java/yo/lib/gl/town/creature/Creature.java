/*
 * An actor that walks the street with an armature body. Its horizontal speed, depth speed and
 * animation time scale follow from speed, scale, direction and the animation speed factors. A tap
 * runs the script's tap chain, then the doTap hook. It tints itself by depth from the stage model
 * and plays tap sounds that are panned and fade with distance. On exit it either disposes itself
 * or dispatches onExit. setBody must run before setScale or setSpeed, because updateTimeScale uses
 * myBody.
 */
package yo.lib.gl.town.creature;

import rs.lib.gl.util.TapListener;
import rs.lib.util.RandomUtils;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.signal.DataEvent;
import app.signal.Signal;
import app.event.Listener;
import app.sprite.MotionEventWrapper;
import app.sound.SoundPlayer;
import engine.display.DisplayContainer;
import engine.display.Point2;
import rs.lib.gl.actor.NamedActor;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.weather.model.MomentWeather;

public class Creature extends LandscapeActor {
	protected static int ourNameCounter = 0;
	
	public static final String EVENT_EXIT = "exit";
	public float vectorScale;
	/**
	 * Is dispatched when the creature exits
	 */
	public Signal onExit = new Signal();
	/**
	 * Indicates that creature uses profile projection
	 */
	public boolean profileProjection = false;
	
	public boolean autoDisposeOnExit = false;

	protected StreetLife myStreetLife;
	protected MomentWeather myTestWeather = null;
	protected float mySpeed = 1;
	private float myPreferredSpeed = Float.NaN;
	/**
	 * Acceleration target speed
	 */
	public float targetSpeed = Float.NaN;
	/**
	 * Acceleration 
	 */
	public float acceleration = Float.NaN;
	public float animationXSpeed = 1;
	public float animationZSpeed = 1;
	protected float myIdentityScale = 1;
	protected ArmatureBody myBody;
	
	public String[] tapSoundNames;
	public float tapVolumeFactor = 0.1f;
	
	protected Point2 myTempPoint = new Point2();
	private TapListener myTapListener;

	public Creature(CreatureContext context) {
		// The view is the street life's view when there is one, otherwise the landscape view.
		super(context.streetLife != null ? context.streetLife.getView() : context.landscapeView, new DisplayContainer());
		myTapListener = new TapListener();
		setInteractive(true);
		StreetLife life = context.streetLife;
		if(life != null) {
			myStreetLife = life;
			setProjector(myStreetLife.projector);
		}
		MomentWeather weather = context.weather;
		if(weather != null) {
			myTestWeather = weather;
		}
		setZOrderUpdateEnabled(true);
	}
	
	private TapListener.Callback onTap = e -> {
		// The script is tapped before the subclass hook runs.
		if(script instanceof CreatureScript) {
			((CreatureScript)script).tap();
		}
		doTap(e);
	};
	
	protected void doTap(MotionEventWrapper e){};

	public void setIdentityScale(float value) {
		if(myIdentityScale == value) return;
		myIdentityScale = value;
		// Going through setScale also recomputes both speeds and the time scale.
		setScale(myIdentityScale);
	}
	
	@Override
	public void setScale(float value) {
		super.setScale(value);
		updateXSpeed();
		updateZSpeed();
		updateTimeScale();
	}
	
	public void setPreferredSpeed(float value){
		if(myPreferredSpeed == value) return; 
		myPreferredSpeed = value;
	}
	
	public void setSpeed(float value){
		if(mySpeed == value) return;
		mySpeed = value;
		updateXSpeed();
		updateZSpeed();
		updateTimeScale();
	}
	
	private void updateTimeScale(){
		// Example: speed 2, animationXSpeed 1, scale 0.5 and dpiScale 2 give 2 × 1 / 0.5 / 2 = 2;
		// abs() keeps a mirrored scale from reversing the animation.
		float timeScale = mySpeed * animationXSpeed/Math.abs(getScale())/DeviceFlags.dpiScale;
		myBody.setTimeScale(timeScale);
	}
	
	public float getIdentityScale() {
		return myIdentityScale;
	}
	
	public float getPreferredSpeed(){
		return myPreferredSpeed;
	}	

	public float getSpeed(){
		return mySpeed;
	}	
	
	protected void doAdded() {
		super.doAdded();
		// Subscribed here and removed in doRemoved, so only creatures on stage follow stage model
		// changes.
		if(landscapeView != null) landscapeView.getStageModel().onChange.add(handleStageModelChange);
		autoSizeAndHitArea();
		myTapListener.add(this, onTap);
		updateLight();
	}

	private Listener handleStageModelChange = (e) -> onStageModelChange((DataEvent)e);
	
	protected void doRemoved() {
		if(landscapeView != null) landscapeView.getStageModel().onChange.remove(handleStageModelChange);
		myTapListener.remove();
		super.doRemoved();
	}
	
	protected void onStageModelChange(DataEvent event) {
		// Events that arrive after disposal are dropped.
		if(isDisposed()) return;
		YoStageModelDelta delta = (YoStageModelDelta)event.data;
		if (delta.all || delta.light) {
			updateLight();
		}
	}
	
	protected void updateLight() {
		if (landscapeView == null) return;
		float zPixels = getWorldZ();
		// The world z in pixels is turned into meters for findColorTransform.
		float z = zPixels / landscapeView.getPixelsPerMeter();
		YoStageModel model = landscapeView.getStageModel();
		float[] trans = myBody.display.requestColorTransform();
		model.findColorTransform(trans, z);
		myBody.display.applyColorTransform();
	}
	
	protected void doDispose(){
		// The script is cancelled and released first; if there is no body, the error is logged and
		// super.doDispose is skipped.
		if(parent != null) parent.removeChild(this);
		if(script != null) {
			if(script.isRunning()) {
				script.cancel();
			}
			script = null;
		}
		if(myBody == null) {
			AppConfig.logError("myBody is null unexpectedly");
			return;
		}
		myBody.dispose();
		myBody = null;
		super.doDispose();
	}
	
	public void updateXSpeed(){
		// Scales with depth and flips with direction.
		vx = getSpeed() * getZScale() * getDirectionSign();
	}
	
	/**
	 * The depth speed is scaled by animationXSpeed/animationZSpeed.
	 */
	public void updateZSpeed(){
		// Back (3, sign -1) walks into the depth, where z grows.
		vz = -getSpeed() * animationXSpeed/animationZSpeed * getDirectionSign();
	}
	
	public ArmatureBody getBody(){
		return myBody;
	}
	
	public void setBody(ArmatureBody value){
		myBody = value;
	}
	
	public StreetLife getStreetLife(){
		return myStreetLife;
	}
	
	public void exited(){
		// With autoDisposeOnExit set, onExit is not dispatched.
		if(autoDisposeOnExit){
			dispose();
		} else {
			NamedActor e = new NamedActor(Creature.EVENT_EXIT, this);
			onExit.dispatch(e);
		}
	}
	
	public void setDirection(int value){
		super.setDirection(value);
		updateXSpeed();
		updateZSpeed();
	}
	
	protected void makeTapSound(){
		if(landscapeView == null) return;
		SoundPlayer soundPool = landscapeView.getYostage().getSoundPool();
		if(soundPool == null) return;
		if(tapSoundNames == null) return;
		SoundPlayer.Sound soundId = soundPool.load("yolib/" + RandomUtils.pickRandomStringValue(tapSoundNames));
		
		// Maps the screen x to a pan from -1 to 1, e.g. three quarters of the width gives 0.5.
		float balance = getScreenX()/landscapeView.getWidth() * 2 - 1;
		float volume = tapVolumeFactor * 4;
		if(myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			float hudDistance = myStreetLife.identityVolumeZ;
			float distance = myWorldZ;
			// Inverse-square fade, e.g. identityVolumeZ 100 at depth 200 scales the default 0.4 to
			// 0.1.
			volume *= hudDistance * hudDistance / (distance * distance);
		}
		// Pan and volume are clamped to their valid ranges before play.
		soundId.pan = Math.min(1, Math.max(-1, balance));
		soundId.volume = Math.min(1, Math.max(0, volume));
		soundId.play();
	}
}
