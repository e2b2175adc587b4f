/*
 * Chooses an icon by precedence: thunderstorm first, then precipitation, then cloud cover. Only
 * the clear and partly cloudy icons have night variants, each one index higher.
 */
package yo.lib.gl.ui.weather;

import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Picks a weather's icon as an index within an icon set: 0 clear, 1 clear at night, 2 partly
 * cloudy, 3 partly cloudy at night, 4 mostly cloudy, 5 overcast, 6 rain, 7 snow, 8 hail,
 * 9 thunderstorm.
 */
public class WeatherIconPicker {
    public int pickForDayTime(MomentWeather weather, boolean isNight) {
        WeatherSky sky = weather.sky;
        if (sky.thunderstorm.have()) return 9;
        Precipitation precipitation = sky.precipitation;
        if (precipitation.isHail()) return 8;
        if (precipitation.isSnow()) return 7;
        if (precipitation.isRain()) return 6;
        String clouds = sky.clouds.getValue();
        if (Cwf.CLOUDS_OVERCAST.equals(clouds)) return 5;
        if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds)) return 4;
        // Any cloud value other than the three named ones, null included, counts as partly cloudy.
        int index = Cwf.CLOUDS_CLEAR.equals(clouds) ? 0 : 2;
        // Example: clear at night gives 1, and partly cloudy at night gives 3.
        return isNight ? index + 1 : index;
    }
}
