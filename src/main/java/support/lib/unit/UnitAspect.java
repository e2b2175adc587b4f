/*
 * NAMES[i] names IDS[i], so the two arrays change together. rain_rate is not among these aspects.
 */
package support.lib.unit;

/**
 * The aspects a unit system gives a unit for, with their names, in the order the units settings
 * show them.
 */
public final class UnitAspect {
    public static final String[] IDS = {"temperature", "pressure", "wind_speed", "distance", "pressureLevel"};
    public static final String[] NAMES = {"Temperature", "Pressure", "Wind speed", "Distance", "Display pressure for"};

    private UnitAspect() {
    }
}
