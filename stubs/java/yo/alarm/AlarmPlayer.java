package yo.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import app.core.AppConfig;
import yo.alarm.lib.model.AlarmInstance;

/**
 * Stand-in for the alarm's ringtone player (the DeskClock-based alarms are not part of this
 * build): it takes the audio focus on the alarm stream and loops the system's alarm sound until
 * stopped, and keeps which alarm is ringing.
 */
public final class AlarmPlayer {
    public AlarmInstance playing;
    private final Context context;
    private MediaPlayer mediaPlayer;
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    };

    public AlarmPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void play(AlarmInstance instance) {
        stop();
        playing = instance;
        AppConfig.log("AlarmPlayer.play(), id=" + instance.id);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // No alarm sound on this device: the prompt still shows.
            AppConfig.log("AlarmPlayer.play(), no alarm sound: " + e);
        }
    }

    public void stop() {
        if (playing == null) return;
        playing = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(focusListener);
    }

    public void dispose() {
        stop();
    }
}
