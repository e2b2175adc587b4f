package shared.core.units;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import support.lib.unit.Units;

/**
 * The units that can be chosen for each aspect, as unit id to what the unit is written as, in the
 * order they are offered.
 */
public final class AspectOptions {
    private static final AspectOptions instance = new AspectOptions();

    private final Map<String, Map<String, Object>> options = new HashMap<>();

    private AspectOptions() {
        add("temperature", "c", "f");
        add("wind_speed", "mps", "kph", "mph");
        add("pressure", "mb", "inch", "mmhg");
        add("distance", "km", "mile");
        add("rain_rate", "mm_h", "in_h");
    }

    private void add(String aspectId, String... units) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String unit : units) {
            map.put(unit, Units.getPostfix(unit));
        }
        options.put(aspectId, map);
    }

    public static AspectOptions instance() {
        return instance;
    }

    /**
     * Empty for an aspect with no units (pressureLevel, or an unknown id).
     */
    public Map<String, Object> optionsFor(String aspectId) {
        Map<String, Object> map = options.get(aspectId);
        return map != null ? map : Collections.emptyMap();
    }
}
