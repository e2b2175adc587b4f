/*
 * Builds a Clock on the stage model's moment with one event for each hour from 0 to 23, and plays
 * the bell from the clock's onChange listener. The bell stays silent until setPlay(true).
 * dispose() detaches the listener and then disposes the clock.
 */
package yo.lib.sound.town;

import java.util.ArrayList;

import app.event.Event;
import app.event.Listener;
import app.sound.SoundPlayer;
import rs.lib.time.Clock;
import rs.lib.time.ClockEvent;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The town clock's bell: while the scene plays a live moment, it strikes when a new hour begins.
 */
public class TownClockSoundController {
	public static final String BELL_SOUND = "yolib/clock_bell";
	private final SoundPlayer soundManager;
	private final YoStageModel model;
	private final Clock hours;
	private boolean play;

	private final Listener<Event> onHour = e -> {
		// All three conditions are checked on every change: the play flag, a live moment and a
		// non-null player, so a null player only means silence.
		if (play && TownClockSoundController.this.model.moment.isLive() && TownClockSoundController.this.soundManager != null) {
			TownClockSoundController.this.soundManager.play(BELL_SOUND);
		}
	};

	public TownClockSoundController(SoundPlayer soundManager, YoStageModel model) {
		this.soundManager = soundManager;
		this.model = model;
		hours = new Clock(model.moment);
		ArrayList<ClockEvent> events = new ArrayList<>();
		// Events h0 to h23, one for each hour value from 0 to 23.
		for (int h = 0; h < 24; h++) events.add(new ClockEvent(h, "h" + h));
		hours.setEvents(events);
		hours.onChange.add(onHour);
	}

	public void setPlay(boolean value) {
		play = value;
	}

	public void dispose() {
		hours.onChange.remove(onHour);
		hours.dispose();
	}
}
