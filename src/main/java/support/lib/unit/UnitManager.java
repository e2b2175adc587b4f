/*
 * A lazily made singleton that holds six unit systems by id, in the order they are added, with
 * metric selected until select is called. format takes the unit from the selected system for an
 * aspect, or takes a unit passed in; it converts through Units and chooses the rounding by unit.
 */
package support.lib.unit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Knows the unit systems and which one is selected, and writes values in its units.
 */
public final class UnitManager {
    private static UnitManager instance;

    /**
     * A LinkedHashMap, so iterating the systems gives the order they are added below.
     */
    private final Map<String, UnitSystem> systems = new LinkedHashMap<>();
    private UnitSystem selected;

    private UnitManager() {
        add("us", "US", "f", "inch", "mph", "mile", "in_h");
        add("metric", "Metric", "c", "mb", "kph", "km", "mm_h");
        add("uk", "UK", "c", "mb", "mph", "mile", "mm_h");
        add("finland", "Finland", "c", "mb", "mps", "km", "mm_h");
        add("russia", "Russia", "c", "mmhg", "mps", "km", "mm_h");
        // The units the user picks; metric until the stored custom system is read.
        add("custom", "Custom", "c", "mb", "kph", "km", "mm_h");
        selected = systems.get("metric");
    }

    private void add(String id, String name, String temperature, String pressure, String windSpeed, String distance,
                     String rainRate) {
        // Each system gets its own map, so setUnit on the custom system leaves the others
        // unchanged.
        Map<String, String> units = new HashMap<>();
        units.put("temperature", temperature);
        units.put("pressure", pressure);
        units.put("wind_speed", windSpeed);
        units.put("distance", distance);
        units.put("rain_rate", rainRate);
        // Pressure is shown as measured at the location until sea level is chosen.
        units.put("pressureLevel", "location");
        systems.put(id, new UnitSystem(id, name, units));
    }

    /**
     * synchronized, so two first calls on different threads cannot each build a manager.
     */
    public static synchronized UnitManager getInstance() {
        if (instance == null) {
            instance = new UnitManager();
        }
        return instance;
    }

    /**
     * The id of the system selected before any select call.
     */
    public String getDefaultId() {
        // Gives the same id the constructor selects, so the two have to change together.
        return "metric";
    }

    /**
     * Null for an unknown id.
     */
    public UnitSystem findSystem(String id) {
        return systems.get(id);
    }

    public UnitSystem getUnitSystem() {
        return selected;
    }

    /**
     * An unknown id leaves the selection as it is.
     */
    public void select(String id) {
        UnitSystem system = systems.get(id);
        if (system != null) {
            selected = system;
        }
    }

    public String format(String aspect, float value, boolean withUnit) {
        // The aspect must be one of the selected system's keys; getUnit gives null for any other.
        return format(aspect, value, withUnit, selected.getUnit(aspect));
    }

    /**
     * Writes a value given in the base unit of its aspect in the unit given, rounded to what that
     * unit shows: inches of mercury and short distances in kilometres or miles keep decimals.
     */
    public String format(String aspect, float value, boolean withUnit, String unit) {
        // NaN is written as "?" with no unit, even when withUnit is true.
        if (Float.isNaN(value)) {
            return "?";
        }
        // The aspect argument is not read here; the unit alone decides the conversion and the
        // rounding.
        float converted = Units.convert(value, unit);
        String text;
        if ("inch".equals(unit)) {
            // 1013 mb converts to 29.91389 in, written "29.91".
            text = String.format(java.util.Locale.US, "%.2f", converted);
        } else if (("km".equals(unit) || "mile".equals(unit)) && Math.abs(converted) < 10) {
            // 5,000 m in km is 5.0, written "5.0"; 15,000 m is 15 and falls to the branch below,
            // written "15".
            text = String.format(java.util.Locale.US, "%.1f", converted);
        } else {
            // Math.round on a float gives an int: 21.6 °C gives "22", and -0.5 gives "0".
            text = Integer.toString(Math.round(converted));
        }
        // With the unit, for example "22 °C".
        return withUnit ? text + " " + Units.getPostfix(unit) : text;
    }
}
