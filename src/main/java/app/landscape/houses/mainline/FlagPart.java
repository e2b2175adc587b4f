/*
 * Draws a national flag on a pole for the stage's current location. The preload task loads the
 * texture for the location's country code, and attach shows it. A location listener loads a new
 * texture when the location switches to a different country. The flag is a thin coloured pole
 * rectangle plus a Flag effect whose wind speed and tint are refreshed on weather or light
 * changes. The textureLoader, flag and countryCode fields are shared by these paths, and flag is
 * null whenever nothing is shown. On some dates showFlag also starts a FlagWaver that raises the
 * flag up the pole.
 */
package app.landscape.houses.mainline;

import rs.lib.gl.effect.Flag;

import rs.lib.util.Utils;

import app.task.TimeoutTask;
import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;
import app.sprite.BaseTexture;
import app.sprite.LoadTask;
import app.sprite.RootContainer;

import engine.display.DisplayContainer;

import task.Task2;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.AppdataBaseTexture;
import yo.lib.model.location.LocationDelta;

public class FlagPart extends LandscapePart {
	public LoadTask textureLoader;
	private Flag flag;
	private String countryCode;
	/**
	 * Raising animation started by showFlag; removeFlag stops and clears it.
	 */
	private FlagWaver flutter;

	private Listener<Event> locationListener = new Listener<Event>() {
		@Override
		public void onEvent(Event myEvent) {
			DataEvent e = (DataEvent) myEvent;
			LocationDelta delta = (LocationDelta) e.data;
			// Location changes that are not a switch are ignored.
			if (!delta.switched) return;
			String countryCode = getCountryCode();
			// If the country is the same as the one recorded, including both being null, the
			// current flag stays.
			if (Utils.equalsNullSafe(FlagPart.this.countryCode, countryCode)) return;
			loadFlag(countryCode);
		}

	};

	private int flagColor = 0xAAAAAA;

	/**
	 * flagX and flagY are unscaled art units; showFlag multiplies them by the vector scale.
	 */
	public int flagX = 650;

	public int flagY = 860;

	public FlagPart(String name, float distance) {
		super(name);
		myDistance = distance;
	}
	
	private String getCountryCode() {
		return getStageModel().getLocation().getInfo().findCountryCode();
	}

	private void removeFlag() {
		// Callers must check flag first, because calling this with no flag shown throws.
		if (flag == null) throw new IllegalStateException("myFlag is null");
		// The animation is stopped first, because its tick listener reads getFlag() every tick and
		// flag becomes null below.
		if (this.flutter != null) {
			flutter.stopIfRunning();
			this.flutter = null;
		}
		// Clearing the whole content container removes both the pole rectangle and the flag that
		// showFlag added.
		getContentContainer().removeChildren();
		flag = null;
	}

	/**
	 * Needs a non-null flag. It updates the wind speed, then fills and applies the display
	 * object's colour transform for this part's distance, in that order.
	 */
	private void update() {
		float windSpeed2d = stageModel.getWindSpeed2d();
		flag.setWindSpeed(windSpeed2d);

		float[] ct = dob.requestColorTransform();
		stageModel.findColorTransform(ct, myDistance);
		dob.applyColorTransform();
	}

	/**
	 * Resting height that FlagWaver stops at; for example, flagY 860 at scale 0.5 gives 430.
	 */
	int getScaledFlagY() {
		float vectorScale = getVectorScale();
		return (int) (flagY * vectorScale);
	}


	@Override
	protected void doAttach () {
		AppConfig.log("doAttach(), this=" + this);
		// If the preload failed, nothing is drawn until a location switch to another country loads
		// a new texture.
		if (textureLoader.isSuccess()) {
			showFlag(textureLoader.getTexture());
		}

		getStageModel().getLocation().onChange.add(locationListener);
	}


	@Override
	protected Task2 doCreatePreloadTask () {
		AppConfig.log("doCreatePreloadTask(), this=" + this);
		String countryCode = getCountryCode();
		// The code is recorded before loading, so the listener compares against it even if this
		// first load fails.
		this.countryCode = countryCode;
		textureLoader = createTexture(countryCode).getLoadTaskBuilder().create();
		// The loader is wrapped in a TimeoutTask that retries on error. The wrapper is returned as
		// the preload task, while textureLoader keeps the inner loader so doAttach can read its
		// result.
		TimeoutTask timeout = new TimeoutTask(500, textureLoader);
		timeout.retryOnError = true;
		return timeout;
	}

	@Override
	protected void doDetach () {
		AppConfig.log("doDetach(), this=" + this);
		// Removing the listener here balances the add in doAttach.
		getStageModel().getLocation().onChange.remove(locationListener);

		if (flag != null) {
			removeFlag();
		}

	}

	@Override
	protected void doDispose () {
		AppConfig.log("doDispose(), this=" + this);
		// Cancels any load still in progress, whether from preload or from a location switch.
		if (textureLoader != null) {
			textureLoader.cancel();
			textureLoader = null;
		}

	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		// Skipped until a flag exists, since update() needs one.
		if (flag == null) return;
		if (delta.all || delta.weather || delta.light) {
			update();
		}
	}

    private void loadFlag(String countryCode) {
        // An earlier load, from preload or a previous switch, is cancelled before the field is
        // replaced.
        Task2 textureLoader = this.textureLoader;
        if (textureLoader != null) {
            textureLoader.cancel();
        }
        this.textureLoader = createTexture(countryCode).getLoadTaskBuilder().create();
        this.textureLoader.onFinishSignal.add(event -> {
            LoadTask loader = this.textureLoader;
            // On failure the shown flag and the recorded countryCode are left unchanged.
            if (!loader.isSuccess()) {
                return;
            }

            BaseTexture texture = loader.getTexture();

            if (flag != null) {
                removeFlag();
            }

            // countryCode changes only after a successful load, so after a failure a later switch
            // to that same country still counts as different and retries.
            this.countryCode = countryCode;
            showFlag(texture);
        });
        this.textureLoader.start();
    }

	Flag getFlag() {
		return flag;
	}

	private void showFlag(BaseTexture texture) {

		DisplayContainer container = getContentContainer();
		float vectorScale = getVectorScale();

		// The pole is a rectangle 2.5 by 192 unscaled units, placed at the same point as the flag.
		RootContainer groundRect = new RootContainer();
		float groundWidth = 2.5F;
		float groundHeight = 192;
		groundRect.setSize(groundWidth * vectorScale, groundHeight * vectorScale);
		float x = flagX * vectorScale;
		float y = flagY * vectorScale;
		groundRect.setX(x);
		groundRect.setY(y);
		groundRect.setColor(flagColor);
		container.addChild(groundRect);

		flag = new Flag(texture);
		flag.setX(x);
		flag.setY(y);
		int height = (int) (40 * vectorScale);
		// The height is fixed at 40 unscaled units and the width keeps the texture's aspect ratio;
		// for example, at scale 1 a 256x128 texture gives 256 * 40 / 128 = 80.
		int width = (int) (texture.getWidth() * height / (float) texture.getHeight());
		flag.setSize(width, height);
		float windSpeed2d = stageModel.getWindSpeed2d();
		flag.setWindSpeed(windSpeed2d);
		container.addChild(flag);
		// Running update() at once gives the new flag its tint without waiting for a stage change.
		update();

		// When isNotableDate(5) holds and haveFun() is true, the flag is restarted at pole height
		// and raised by a FlagWaver.
		if (stageModel.day.isNotableDate(5) && stageModel.haveFun()) {
			this.flutter = new FlagWaver(this);
			this.flutter.start();
		}
	}

	private AppdataBaseTexture createTexture(String countryCode) {
		// A null code gives the path flag/256/null.png, because of string concatenation.
		String path = "flag/256/" + countryCode + ".png";
		return new AppdataBaseTexture(getStage(), path);
	}

	/**
	 * Start height for the raising animation; at scale 1 it is 1030, which is 170 units beyond the
	 * 860 resting height.
	 */
	int getScaledPoleY() {
		return (int) (1030 * getVectorScale());
	}

}
