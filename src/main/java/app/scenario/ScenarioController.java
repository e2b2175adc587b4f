/*
 * Holds the scenario list, which contains one PromoScenario, and starts the scenarios in turn. It
 * also fixes the locale to en_uk, English and metric units, applies it, and posts a location
 * manager refresh to the system dispatcher. Scenarios reach the app, the locale settings and the
 * promo weather assets through it.
 */
package app.scenario;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.core2.App;
import app.core2.LocaleConfig;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.json.JsonUtil;
import app.core.script.Script;

import rs.lib.util.Utils;

import yo.host.Host;
import yo.lib.model.location.LocationManager;

public class ScenarioController {
    private Script currentScenario;
    private App context;
    public LocaleConfig.Settings localeSettings;
    private int scenarioIndex;
    private Script[] scenarios;

    public ScenarioController(App context2) {
        this.context = context2;
        float timeScale = AppConfig.timeUnitMs;
        this.scenarios = new Script[]{new PromoScenario(this)};
        this.scenarioIndex = 0;
        Utils.equalsNullSafe(this.context.getModel().getLocation().getResolvedId(), "2640729");
        LocaleConfig.Settings settings = new LocaleConfig.Settings();
        settings.locale = "en_uk";
        settings.language = "en";
        settings.units = "metric";
        this.localeSettings = settings;
        LocaleConfig.apply(this.localeSettings);
        // The location manager lives on the main thread.
        RsSystemContext.getInstance().dispatcher.post(() -> {
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            manager.invalidate();
            manager.apply();
            return null;
        });
    }

    /**
     * Example: "currentForPromo" loads weather/currentForPromo.js. Read and parse errors are
     * printed and then turned into a RuntimeException naming the path, so callers never get null.
     */
    public JSONObject loadWeatherJson(String nameWithoutExtension) {
        String path = "weather/" + nameWithoutExtension + ".js";
        JSONObject jSONObject = null;
        try {
            jSONObject = JsonUtil.loadAsset(path);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        if (jSONObject != null) {
            return jSONObject;
        }
        throw new RuntimeException("json load error, path: " + path);
    }

    /**
     * Same as runNextScenario; the index is not reset first.
     */
    public void restart() {
        runNextScenario();
    }

    public void runNextScenario() {
        Script current = this.currentScenario;
        if (current != null) {
            current.cancel();
        }
        // The index wraps before use, so with a single scenario every call after the first cancels
        // and restarts the same PromoScenario.
        if (this.scenarioIndex == this.scenarios.length) {
            this.scenarioIndex = 0;
        }
        this.currentScenario = this.scenarios[this.scenarioIndex];
        this.currentScenario.start();
        this.scenarioIndex++;
    }

    public App getContext() {
        return this.context;
    }
}
