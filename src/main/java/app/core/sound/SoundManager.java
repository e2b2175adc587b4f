package app.core.sound;

import android.content.Context;

import app.signal.Signal;

/**
 * A named group of sounds with one volume; its players follow the volume.
 */
public class SoundManager {
    final Context context;
    final String name;
    final Signal<Object> volumeChange = new Signal<>();
    private float volume = 1;

    public SoundManager(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        if (this.volume == volume) return;
        this.volume = volume;
        volumeChange.dispatch(null);
    }

    public void dispose() {
        volumeChange.removeAll();
    }
}
