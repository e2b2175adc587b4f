/*
 * A sound host bound to an Android context, which its players use to open asset files. dispose
 * drops every listener on events, so any player still alive stops following volume changes.
 */
package app.core.sound;

import android.content.Context;

import app.sound.SoundHost;

/**
 * A named group of sounds with one volume: the App's sound host, whose volume both its players
 * (this package's) and the scene's (app.sound.SoundPlayer) follow.
 */
public class SoundManager extends SoundHost {
    final Context context;

    public SoundManager(Context context, String name) {
        super(context, name);
        this.context = context;
    }

    public void dispose() {
        events.removeAll();
    }
}
