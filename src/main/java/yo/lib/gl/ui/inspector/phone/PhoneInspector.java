/*
 * Supplies the short list of weather detail lines. It is built fresh on each call from the
 * moment's weather by WeatherUtil formatters, in the order added.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.ArrayList;

import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The phone's short inspector: feels-like temperature and wind.
 */
public class PhoneInspector extends Inspector {
    public PhoneInspector(MomentModel momentModel) {
        super(momentModel);
    }

    @Override
    protected ArrayList<String> formatDetails(MomentWeather weather) {
        // Always two entries, feels-like first.
        ArrayList<String> result = new ArrayList<>();
        result.add(WeatherUtil.formatFeelsLike(weather));
        result.add(WeatherUtil.formatWindSpeed(weather));
        return result;
    }
}
