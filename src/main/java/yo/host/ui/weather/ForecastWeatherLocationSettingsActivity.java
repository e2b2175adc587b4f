/*
 * Keeps the parent's list, title and click handling, and changes only the request id and the
 * offered ids. Here "nws" is offered for every location.
 */
package yo.host.ui.weather;

/**
 * Chooses the provider of the selected location's forecast.
 */
public class ForecastWeatherLocationSettingsActivity extends CurrentWeatherLocationSettingsActivity {
    @Override
    protected String getRequestId() {
        return "forecast";
    }

    @Override
    protected String[] getProviderIds() {
        return new String[]{null, "yrno", "owm", "nws", "foreca"};
    }
}
