package yo.alarm;

import android.content.Context;

import app.core.AppConfig;
import yo.alarm.lib.model.AlarmInstance;

/**
 * Stand-in for the alarm's ringtone player (the DeskClock-based alarms are not part of this
 * build): it keeps which alarm is ringing.
 */
public final class AlarmPlayer {
    public AlarmInstance playing;

    public AlarmPlayer(Context context) {
    }

    public void play(AlarmInstance instance) {
        playing = instance;
        AppConfig.log("AlarmPlayer.play(), id=" + instance.id);
    }

    public void stop() {
        playing = null;
    }

    public void dispose() {
        playing = null;
    }
}
