/*
 * Resolves an icon set to the drawable id its icons count from. Every set, null included, yields
 * the same large color base id.
 */
package yo.widget;

import yo.app.R;

/**
 * Weather icon sets of the widgets. An icon's drawable id is the set's base id plus the index
 * WeatherIconPicker picks.
 */
public final class WeatherIcons {
    private WeatherIcons() {
    }

    /**
     * @param iconSetId the icon set, null for the default; the color set is the one that ships, so
     *                  every set gives its base id
     */
    public static int getIconBaseId(String iconSetId) {
        return R.drawable.weather_icons_color_large_01;
    }
}
