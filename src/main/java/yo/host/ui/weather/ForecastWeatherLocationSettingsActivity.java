package yo.host.ui.weather;

import yo.lib.model.location.LocationInfo;

/**
 * Chooses the provider of the selected location's forecast; the National Weather Service only for
 * a location in the USA.
 */
public class ForecastWeatherLocationSettingsActivity extends CurrentWeatherLocationSettingsActivity {
    @Override
    protected String getRequestId() {
        return "forecast";
    }

    @Override
    protected String[] getProviderIds(LocationInfo location) {
        if (!location.isUsa()) {
            return new String[]{null, "yrno", "owm", "foreca"};
        }
        return new String[]{null, "yrno", "owm", "nws", "foreca"};
    }
}
