/*
 * Logs the given sound manager's volume, or "none" when it is null, once at construction; dispose
 * only drops the held reference.
 */
package engine.core.tools;

import app.core.AppConfig;
import app.core.sound.SoundManager;

/**
 * The debug panel's tool over the app's sounds: it reports the sounds' volume to the log when
 * the panel comes up.
 */
public class DebugTool {
    private SoundManager soundManager;

    public DebugTool(SoundManager soundManager) {
        this.soundManager = soundManager;
        AppConfig.log("DebugTool", "sound volume=" + (soundManager == null ? "none" : soundManager.getVolume()));
    }

    public void dispose() {
        soundManager = null;
    }
}
