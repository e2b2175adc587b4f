/*
 * Maps aspect ids to unit ids in a map stored as the caller passed it. getUnit reads the map, and
 * setUnit, setPressureLevel and readJson change it. A change alone tells nobody: apply()
 * dispatches onChange with a null payload, and save() does that before writing the options.
 * writeJson and readJson carry the whole map through a JSON object, so one restores what the other
 * wrote.
 */
package support.lib.unit;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.signal.Signal;
import yo.lib.model.repository.Options;

/**
 * A set of units, one for each aspect: temperature, pressure, wind_speed, distance and rain_rate,
 * and the level pressure is shown for (pressureLevel: "sea" or "location"). apply() tells the
 * listeners of onChange; save() writes the options, where OptionsManager stores the selected and
 * custom systems.
 */
public final class UnitSystem {
    public final Signal<Object> onChange = new Signal<>();
    public final String id;
    private final String name;
    private final Map<String, String> units;

    public UnitSystem(String id, String name, Map<String, String> units) {
        this.id = id;
        this.name = name;
        this.units = units;
    }

    /**
     * The name shown for the system, a key for LocaleManager.translate.
     */
    public String getName() {
        return name;
    }

    public String getUnit(String aspect) {
        // Null for an aspect the map lacks.
        return units.get(aspect);
    }

    public void setUnit(String aspect, String unit) {
        units.put(aspect, unit);
    }

    public String getPressureLevel() {
        return units.get("pressureLevel");
    }

    public void setPressureLevel(String level) {
        units.put("pressureLevel", level);
    }

    public void save() {
        // Listeners hear of the change before the options are invalidated and written.
        apply();
        Options options = Options.getWrite();
        options.invalidate();
        options.apply();
    }

    public boolean isFahrenheit() {
        // Only the id "f" counts; a missing temperature unit gives false.
        return "f".equals(units.get("temperature"));
    }

    public void apply() {
        onChange.dispatch(null);
    }

    /**
     * Each string value of the node is the unit of the aspect named by its key. Aspects the node
     * lacks keep their unit.
     */
    public void readJson(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String aspect = keys.next();
            Object unit = json.opt(aspect);
            // Values of other JSON types, such as numbers or nested objects, are skipped. Keys are
            // not checked against the known aspects.
            if (unit instanceof String) {
                units.put(aspect, (String) unit);
            }
        }
    }

    public void writeJson(JSONObject json) throws JSONException {
        for (Map.Entry<String, String> entry : units.entrySet()) {
            // Writes every entry, pressureLevel included, so readJson of the same object restores
            // it.
            json.put(entry.getKey(), entry.getValue());
        }
    }
}
