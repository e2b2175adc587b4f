/*
 * Subscribes to one stage model's onChange and, while playing, to that model's ticker. A weather
 * change resets speed to the plain wind speed, and each gust timeout on the ticker draws a new
 * factor. setStageModel and setPlay keep the two subscriptions in step, and dispose drops both.
 */
package yo.lib.gl.stage.util;

import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;
import app.signal.Signal;
import rs.lib.time.Ticker;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The wind as the scene feels it: the stage model's wind speed, in gusts while it plays (every 2
 * to 5 seconds of the stage ticker a new speed from 70% to 130% of the weather's). onChange fires
 * with each new speed.
 */
public class DynamicWindModel {
	public final Signal<Event> onChange = new Signal<>();
	private YoStageModel stageModel;
	/**
	 * NaN until a stage model is set.
	 */
	private float speed = Float.NaN;
	private boolean play;
	private Ticker ticker;
	/**
	 * Starts at 0, so the first tick after play begins brings a gust at once.
	 */
	private long untilGustMs;

	private final Listener<Event> onStageModelChange = event -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
		if (delta.all || delta.weather) update(1);
	};

	private final Listener<Event> onTick = event -> {
		untilGustMs -= ticker.getDelta();
		if (untilGustMs > 0) return;
		// Example: a factor of 1.2 on a weather wind of 5 m/s gives a speed of 6, and the next
		// gust comes 2 to 5 s later.
		untilGustMs = (long) (2000 + 3000 * Math.random());
		update((float) (0.7 + 0.6 * Math.random()));
	};

	public YoStageModel getStageModel() {
		return stageModel;
	}

	public void setStageModel(YoStageModel value) {
		if (stageModel == value) return;
		boolean wasPlay = play;
		// Play is switched off first because the ticker belongs to the old model; it is then
		// restored on the new model's ticker.
		setPlay(false);
		if (stageModel != null) stageModel.onChange.remove(onStageModelChange);
		stageModel = value;
		if (value == null) return;
		value.onChange.add(onStageModelChange);
		update(1);
		setPlay(wasPlay);
	}

	public float getSpeed() {
		return speed;
	}

	public void setPlay(boolean value) {
		if (play == value) return;
		play = value;
		if (ticker != null) ticker.onTick.remove(onTick);
		ticker = value && stageModel != null ? stageModel.ticker : null;
		if (ticker != null) ticker.onTick.add(onTick);
	}

	public void dispose() {
		setStageModel(null);
		setPlay(false);
	}

	private void update(float gust) {
		speed = stageModel.getWindSpeed2d() * gust;
		onChange.dispatch(new Event(Event.Companion.getChange()));
	}
}
