/*
 * One timestamp in the options JSON. The getter uses the read options and tolerates a missing
 * "trial" object. The setter gets that object from the write options, creating it when needed,
 * then calls invalidate on them.
 */
package yo.host.model.options;

import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The trial's first-run time in the "trial" object of the options JSON; 0 when never set.
 */
public final class TrialOptions {
    private TrialOptions() {
    }

    public static long getFirstRunTime() {
        JSONObject trial = JsonUtil.getObjectOrNull(Options.getRead().getJson(), "trial");
        // A missing "trial" object and a missing key both give 0.
        return trial != null ? trial.optLong("firstRunTime", 0) : 0;
    }

    public static void setFirstRunTime(long time) {
        JSONObject trial = JsonUtil.getObject(Options.getWrite().getJson(), "trial", true);
        JsonUtil.putLong(trial, "firstRunTime", time);
        Options.getWrite().invalidate();
    }
}
