/*
 * Holds the assets folder and the volume that sound players read, and tells them of volume changes
 * through the events signal.
 */
package app.sound;

import android.content.Context;

import app.event.Event;
import app.signal.Signal;

/**
 * Where a SoundPlayer takes its sounds from (an assets folder) and how loud it plays them;
 * events tell the players when the volume changes.
 */
public class SoundHost {
	public final Signal<Event> events = new Signal<>();
	private final Context context;
	private final String soundFolder;
	private float volume = 1;

	public SoundHost(Context context, String soundFolder) {
		this.context = context;
		this.soundFolder = soundFolder;
	}

	public String getSoundFolder() {
		return soundFolder;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		// Setting the same value again returns early, so listeners get a change event only when
		// the volume really differs.
		if (this.volume == volume) return;
		this.volume = volume;
		events.dispatch(new Event(Event.Companion.getChange()));
	}
}
