/*
 * Shows the current and forecast weather provider settings for one location, and uses the location
 * name as the title. WeatherProviders is loaded once in doCreate and supplies both row summaries.
 * Each row opens its own settings activity for a result. When that activity returns,
 * onActivityResult re-binds the affected rows from the same WeatherProviders object.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import lib.android.ui.BaseActivity;

import app.i18n.LocaleManager;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherProviders;
import yo.lib.android.view.PropertyView;

public class LocationWeatherSettingsActivity extends BaseActivity {

    /**
     * Request codes that tell onActivityResult which row's settings activity returned.
     */
    private static final int requestWeatherCurrentProvider = 1;
    private static final int requestWeatherForecastProvider = 2;

    public LocationWeatherSettingsActivity() {
        super(Host.getInstance().hostCallback);
    }

    private WeatherProviders weatherProviders;

    private void bindCurrentWeather() {
        PropertyView currentView = findViewById(R.id.current_provider_property);
        currentView.setTitle(LocaleManager.translate("Current weather"));
        currentView.setSummary(weatherProviders.getCurrentSummary());
        currentView.setOnClickListener(view -> startActivityForResult(new Intent(this, CurrentWeatherLocationSettingsActivity.class), requestWeatherCurrentProvider));
    }

    private void bindForecastWeather() {
        PropertyView forecastView = findViewById(R.id.forecast_provider_property);
        forecastView.setTitle(LocaleManager.translate("Weather forecast"));
        forecastView.setSummary(weatherProviders.getForecastSummary());
        forecastView.setOnClickListener(view -> startActivityForResult(new Intent(this, ForecastWeatherLocationSettingsActivity.class), requestWeatherForecastProvider));
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be loaded before the bind methods run, because they read its location and
        // summaries.
        weatherProviders = new WeatherProviders();
        weatherProviders.load();

        this.setTitle(weatherProviders.getLocation().getName());

        bindCurrentWeather();
        bindForecastWeather();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns early while isReady() is false, so the rows are not re-bound at that point.
        if (!isReady()) {
            return;
        }
        switch (requestCode) {
            case requestWeatherCurrentProvider:
                // A result from the current-provider screen re-binds both rows, while a result
                // from the forecast screen re-binds only the forecast row. Unknown request codes
                // go to the base class.
                bindCurrentWeather();
                bindForecastWeather();
                break;
            case requestWeatherForecastProvider:
                bindForecastWeather();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }
}
