/*
 * Reads the flag from the read options on every call; nothing is cached here, so a change to the
 * options shows at once.
 */
package yo.host.model.settings;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Whether the HUD's inspector slides open and closed with the screen's slide: "ui/slide" in the
 * options, on when absent.
 */
public class SlideSettings {
    public static boolean isEnabled() {
        JSONObject json = JsonUtil.getObject(Options.getRead().getJson(), "ui/slide", false);
        return JsonUtil.getBoolean(json, "enabled", true);
    }
}
