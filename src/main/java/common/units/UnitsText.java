/*
 * Builds one line of unit postfixes from the current unit system, taking the four aspects in a
 * fixed order: temperature, wind speed, pressure and distance.
 */
package common.units;

import support.lib.unit.UnitManager;
import support.lib.unit.UnitSystem;
import support.lib.unit.Units;

/**
 * The units in use, as one line for a settings summary, for example "°C, km/h, mb, km".
 */
public final class UnitsText {
    private static final String[] ASPECTS = {"temperature", "wind_speed", "pressure", "distance"};

    private UnitsText() {
    }

    public static String getSummary() {
        UnitSystem system = UnitManager.getInstance().getUnitSystem();
        StringBuilder text = new StringBuilder();
        for (String aspect : ASPECTS) {
            // A separator goes in only when text is already present, so there is none before the
            // first postfix or after the last.
            if (text.length() != 0) text.append(", ");
            text.append(Units.getPostfix(system.getUnit(aspect)));
        }
        return text.toString();
    }
}
