/*
 * ASPECT_IDS and LABEL_KEYS are parallel: the label of ASPECT_IDS[i] is LABEL_KEYS[i], so a new
 * aspect goes at the same index in both arrays.
 */
package shared.core.units;

import java.util.Arrays;

/**
 * The aspects a unit is chosen for, in the order the units settings list them, with the key of each
 * one's label (for LocaleManager.translate).
 */
public final class AspectIds {
    public static final String[] ASPECT_IDS = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
    public static final String[] LABEL_KEYS = {"Temperature", "Wind speed", "Pressure", "Display pressure for", "Distance", "Rain rate"};

    private AspectIds() {
    }

    /**
     * Null for an unknown aspect.
     */
    public static String getLabelKey(String aspectId) {
        // indexOf compares with equals, so an unknown id or null gives -1 and then null.
        int index = Arrays.asList(ASPECT_IDS).indexOf(aspectId);
        return index == -1 ? null : LABEL_KEYS[index];
    }
}
