/*
 * Wraps one looping MediaPlayer for each asset path. It recomputes its volume on every event from
 * the manager and releases the player on dispose.
 */
package app.core.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;

/**
 * Plays one asset sound in a loop at its own volume times its manager's.
 */
public class SoundPlayer {
    private final SoundManager manager;
    private MediaPlayer mediaPlayer;
    private float volume = 1;
    private final Listener<Event> volumeListener = e -> updateVolume();

    public SoundPlayer(SoundManager manager, String path) {
        this.manager = manager;
        manager.events.add(volumeListener);
        // Try-with-resources closes the descriptor after prepare, or on failure. The player only
        // needs the descriptor during setDataSource.
        try (AssetFileDescriptor fd = manager.context.getAssets().openFd(path)) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            updateVolume();
        } catch (IOException e) {
            AppConfig.logException(e);
            // A missing or unreadable asset leaves a silent player; every later call returns early
            // on the null player.
            mediaPlayer = null;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        updateVolume();
    }

    private void updateVolume() {
        if (mediaPlayer == null) return;
        // Example: own volume 0.5 and manager volume 0.8 give 0.4 on both channels.
        float v = volume * manager.getVolume();
        mediaPlayer.setVolume(v, v);
    }

    public void setPlaying(boolean playing) {
        // Skips when the state already matches, so repeated calls neither restart nor re-pause the
        // sound.
        if (mediaPlayer == null || mediaPlayer.isPlaying() == playing) return;
        if (playing) mediaPlayer.start();
        else mediaPlayer.pause();
    }

    public void dispose() {
        manager.events.remove(volumeListener);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
