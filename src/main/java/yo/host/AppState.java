package yo.host;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The app's state that lives as long as the process: started once the host has loaded, refreshed
 * once the options are read. The random landscape and the landscape of each location join it with
 * the landscapes. The random landscape is kept in the options, under "randomLandscape":
 * notifyChanged writes it there, update saves the options.
 */
public final class AppState {
    private boolean started;
    private final RandomLandscape randomLandscape = new RandomLandscape(this);

    public void start() {
        started = true;
    }

    public void refresh() {
        JSONObject node = JsonUtil.getObject(Options.getRead().getJson(), "randomLandscape", true);
        try {
            randomLandscape.fromJson(node);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public RandomLandscape getRandomLandscape() {
        return randomLandscape;
    }

    /**
     * The random landscape changed: its state is written into the options, saved by the next
     * update().
     */
    public void notifyChanged() {
        Options options = Options.getWrite();
        randomLandscape.toJson(JsonUtil.getObject(options.getJson(), "randomLandscape", true));
        options.invalidate();
    }

    public void update() {
        Options.getWrite().apply();
    }
}
