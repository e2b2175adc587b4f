/*
 * Holds two static tables: unit id to display text, and aspect to its units in a fixed order.
 * convert turns a value in its aspect's base unit into the unit given, and getPostfix gives the
 * text written after the result.
 */
package support.lib.unit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units values are shown in: what each is written as, and how a value in the base unit of its
 * aspect (°C, millibar, metres per second, metres) is converted to it.
 */
public final class Units {
    private static final Map<String, String> POSTFIXES = new HashMap<>();

    static {
        POSTFIXES.put("c", "°C");
        POSTFIXES.put("f", "°F");
        POSTFIXES.put("mb", "mb");
        POSTFIXES.put("inch", "in");
        POSTFIXES.put("mmhg", "mmHg");
        POSTFIXES.put("mps", "m/s");
        POSTFIXES.put("kph", "km/h");
        POSTFIXES.put("mph", "mph");
        POSTFIXES.put("km", "km");
        POSTFIXES.put("m", "m");
        POSTFIXES.put("mile", "mi");
        POSTFIXES.put("foot", "ft");
        POSTFIXES.put("mm_h", "mm/h");
        POSTFIXES.put("in_h", "in/h");
    }

    private static final Map<String, Map<String, Object>> ASPECT_UNITS = new HashMap<>();

    static {
        // This block must come after the postfix block. Static initializers run in text order and
        // addAspect copies each postfix at that moment, so running it earlier would store nulls.
        addAspect("temperature", "c", "f");
        addAspect("pressure", "mb", "inch", "mmhg");
        addAspect("wind_speed", "mps", "kph", "mph");
        addAspect("distance", "km", "mile");
        addAspect("rain_rate", "mm_h", "in_h");
    }

    private Units() {
    }

    private static void addAspect(String aspect, String... units) {
        // A LinkedHashMap keeps the order given, such as mb, inch, mmhg for pressure, so lists
        // built from getUnits follow it.
        Map<String, Object> map = new LinkedHashMap<>();
        for (String unit : units) {
            map.put(unit, POSTFIXES.get(unit));
        }
        ASPECT_UNITS.put(aspect, map);
    }

    /**
     * The units an aspect can be shown in, by id, with what each is written as.
     */
    public static Map<String, Object> getUnits(String aspect) {
        // The stored map itself, not a copy; null for an unknown aspect.
        return ASPECT_UNITS.get(aspect);
    }

    public static String getPostfix(String unit) {
        String postfix = POSTFIXES.get(unit);
        // An unknown id is written as itself, so "knots" stays "knots".
        return postfix != null ? postfix : unit;
    }

    static float convert(float value, String unit) {
        // Ids not listed here, such as c, mb, mps, m and mm_h, are base units and pass through
        // unchanged.
        switch (unit) {
            case "f":
                // Converts an absolute temperature, not a difference: 20 °C gives 68 °F.
                return value * 1.8f + 32;
            case "inch":
                return value * 0.02953f;
            case "mmhg":
                return value * 0.750062f;
            case "kph":
                // 10 m/s is 36 km/h, and about 22.4 mph in the case below.
                return value * 3.6f;
            case "mph":
                return value * 2.236936f;
            case "km":
                return value / 1000;
            case "mile":
                // 1,609.344 m gives exactly 1 mile.
                return value / 1609.344f;
            case "foot":
                return value * 3.28084f;
            case "in_h":
                // From millimetres per hour: 25.4 gives 1.
                return value / 25.4f;
            default:
                return value;
        }
    }
}
