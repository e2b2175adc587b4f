/*
 * Supplies the full set of weather detail lines. Each WeatherUtil formatter turns one aspect of
 * the moment's weather into a string, and the list keeps the strings in the order they are added.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.ArrayList;

import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The tablet's and TV's full inspector: feels-like temperature, wind, humidity, pressure and
 * visibility.
 */
public class ClassicInspector extends Inspector {
    public ClassicInspector(MomentModel momentModel) {
        super(momentModel);
    }

    @Override
    protected ArrayList<String> formatDetails(MomentWeather weather) {
        // A fresh list on every call, always five entries long.
        ArrayList<String> result = new ArrayList<>();
        result.add(WeatherUtil.formatFeelsLike(weather));
        result.add(WeatherUtil.formatWindSpeed(weather));
        result.add(WeatherUtil.formatHumidity(weather));
        result.add(WeatherUtil.formatPressureValue(weather));
        result.add(WeatherUtil.formatVisibility(weather));
        return result;
    }
}
