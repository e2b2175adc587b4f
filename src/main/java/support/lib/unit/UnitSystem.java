package support.lib.unit;

import java.util.Map;

/**
 * A set of units, one for each aspect: temperature, pressure, wind_speed and distance.
 */
public final class UnitSystem {
    public final String id;
    private final Map<String, String> units;

    public UnitSystem(String id, Map<String, String> units) {
        this.id = id;
        this.units = units;
    }

    public String getUnit(String aspect) {
        return units.get(aspect);
    }

    public boolean isFahrenheit() {
        return "f".equals(units.get("temperature"));
    }
}
