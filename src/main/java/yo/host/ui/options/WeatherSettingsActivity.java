/*
 * Builds two list preferences, one per request id ("current" and "forecast"), from the same table
 * of provider ids. Each preference's key is its request id, and onPreferenceChange relies on that
 * to know which request to write. A choice goes straight to WeatherManager and is applied. The
 * summary is then set to the chosen entry's name.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.i18n.LocaleManager;

import lib.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather providers the app asks for current weather and forecast where a location names
 * none.
 */
public class WeatherSettingsActivity extends BaseActivity {
    /**
     * Index 0, "", is the Default entry, which WeatherManager keeps as null. Names are built in
     * this order, so names[i] labels PROVIDER_IDS[i].
     */
    private static final String[] PROVIDER_IDS = {"", "metar", "yrno", "owm", "nws", "foreca"};

    public WeatherSettingsActivity() {
        super(Host.getInstance().hostCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleManager.translate("Weather"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new WeatherSettingsFragment();
    }

    public static class WeatherSettingsFragment extends BasePreferenceFragment {
        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.weather_settings);
            setupProvider("current", LocaleManager.translate("Current weather"));
            setupProvider("forecast", LocaleManager.translate("Weather forecast"));
        }

        private void setupProvider(String requestId, String title) {
            WeatherManager weatherManager = WeatherManager.geti();
            String[] names = new String[PROVIDER_IDS.length];
            // The Default entry also names the provider the app falls back to for this request.
            names[0] = LocaleManager.translate("Default") + " (" + weatherManager.getProviderName(requestId, null) + ")";
            for (int i = 1; i < names.length; i++) {
                names[i] = WeatherManager.getProviderName(PROVIDER_IDS[i]);
            }
            ListPreference list = findPreference(requestId);
            list.setTitle(title);
            list.setDialogTitle(title);
            list.setEntries(names);
            list.setEntryValues(PROVIDER_IDS);
            String providerId = weatherManager.getProviderId(requestId);
            // No stored provider selects the Default entry, so null maps to "".
            list.setValue(providerId == null ? "" : providerId);
            // The summary is set by hand here and again after each change.
            list.setSummary(list.getEntry());
            list.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Example: picking the fourth entry gives "owm", which is stored as is. Picking
            // Default gives "", which is stored as null.
            String providerId = (String) newValue;
            WeatherManager.geti().setProviderId(preference.getKey(), providerId.isEmpty() ? null : providerId);
            WeatherManager.geti().apply();
            ListPreference list = (ListPreference) preference;
            // The value always comes from PROVIDER_IDS, so its index finds the matching name.
            list.setSummary(list.getEntries()[list.findIndexOfValue(providerId)]);
            return true;
        }
    }
}
