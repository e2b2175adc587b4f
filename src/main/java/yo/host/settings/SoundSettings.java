package yo.host.settings;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Static accessors for the "sound" object inside the shared options JSON.
 */
public class SoundSettings {
	public static float defaultVolume = 0.5f;
	/**
	 * Returns the sound volume.
	 * If only the old "enabled" property exists, it is read and converted to a volume.
	 */
	public static float getVolume() {
		JSONObject soundJson = getSoundJson(false);
		// Old data held only "enabled"; an enabled flag maps to volume 0.1 and a disabled one to
		// 0, until a "volume" key is written.
		if (soundJson != null && soundJson.has("enabled") && !soundJson.has("volume")) {
			boolean enabled = JsonUtil.getBoolean(soundJson, "enabled", false);
			return enabled ? 0.1f : 0;
		}
		double defaultDouble = defaultVolume;
		return (float)JsonUtil.getFloatOr(soundJson, "volume", (float)defaultDouble);
	}

	/**
	 * Set sound volume.
	 */
	public static void setVolume(float volume) {
		JSONObject soundJson = getSoundJson(true);
		JsonUtil.putDouble(soundJson, "volume", (double)volume);
		Options.getWrite().invalidate();
	}
    
	/**
	 * With force true the "sound" object is requested for writing and options are marked changed;
	 * with false it may be null.
	 */
	private static JSONObject getSoundJson(boolean force) {
		JSONObject json = Options.geti(force).getJson();
		JSONObject soundJson = JsonUtil.getObject(json, "sound", force);
		if (force) {
            Options.getWrite().invalidate();
        }
		return soundJson;
	}

}
