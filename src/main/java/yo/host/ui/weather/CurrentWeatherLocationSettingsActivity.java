/*
 * Lists the weather providers that can be chosen for one location and saves the tapped choice.
 * doCreate loads WeatherProviders to get the location, then builds a list of display names that
 * runs parallel to the ids from getProviderIds. A click stores the id under the key from
 * getRequestId, applies the location and finishes with RESULT_OK. A subclass changes the key and
 * the offered ids by overriding only those two methods.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.i18n.LocaleManager;

import lib.android.ui.BaseActivity;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * Chooses the provider of the selected location's current weather; the first entry leaves the
 * choice to the default. Finishes with RESULT_OK once one is picked.
 */
public class CurrentWeatherLocationSettingsActivity extends BaseActivity {
    public CurrentWeatherLocationSettingsActivity() {
        super(Host.getInstance().hostCallback);
    }

    protected String getRequestId() {
        return "current";
    }

    /**
     * Index 0 must be null, because doCreate labels that row Default without asking for its name,
     * and a tap on it stores null as the provider id.
     */
    protected String[] getProviderIds(LocationInfo location) {
        return new String[]{null, "metar", "yrno", "owm", "foreca"};
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        WeatherProviders providers = new WeatherProviders();
        providers.load();
        LocationInfo location = providers.getLocation();
        setTitle(location.getName());
        String[] ids = getProviderIds(location);
        String[] names = new String[ids.length];
        names[0] = LocaleManager.translate("Default");
        for (int i = 1; i < ids.length; i++) {
            // The loop starts at 1, so getProviderName is never called with the null id.
            names[i] = WeatherManager.getProviderName(ids[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter was built from names, which has the same length as ids, so position
            // picks the matching id. For example, the third row stores ids[2], "yrno" here.
            location.setProviderId(getRequestId(), ids[position]);
            location.apply();
            setResult(Activity.RESULT_OK);
            finish();
        });
        setContentView(list);
    }
}
