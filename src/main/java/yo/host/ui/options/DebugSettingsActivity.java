/*
 * Hosts the debug settings screen. The activity sets its title and supplies DebugSettingsFragment.
 * The fragment fills switches and two lists from DeviceCheck in onStart and writes them back in
 * onPause, then applies Options. Several entries appear only when DebugFlags.logEnabled is true.
 * The geolocation monitor list also appears for one store type, and it saves its choice
 * immediately through a change listener instead of on pause.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.core.DebugFlags;
import app.i18n.LocaleManager;

import lib.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.StoreInfo;
import yo.host.settings.DeviceCheck;
import yo.lib.model.repository.Options;

public class DebugSettingsActivity extends BaseActivity {

    public DebugSettingsActivity() {
        super(Host.getInstance().hostCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleManager.translate("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BasePreferenceFragment {

        /**
         * Called from onPause. Switch states are saved even for entries that applySettings hid.
         * The minimal-hours value is parsed only when the list exists and has a value. Its values
         * are built as decimal strings in setupMinimalHours, such as "12", so parseInt receives a
         * plain number.
         */
        private void saveSettings() {
            DeviceCheck.setFpsCounterEnabled(((SwitchPreferenceCompat) findPreference("fps_counter")).isChecked());
            DeviceCheck.setDebugPanelEnabled(((SwitchPreferenceCompat) findPreference("debug_panel")).isChecked());
            DeviceCheck.parallaxPanel.setEnabled(((SwitchPreferenceCompat) findPreference("parallax_panel")).isChecked());
            DeviceCheck.setDebugVisibility(((SwitchPreferenceCompat) findPreference("debug_visibility")).isChecked());
            DeviceCheck.setDoNotLockLandscapes(((SwitchPreferenceCompat) findPreference("do_not_lock_landscapes")).isChecked());
            ListPreference minimalHoursListPreference = (ListPreference) this.findPreference("minimal_hours_to_fill_screen");
            if (minimalHoursListPreference != null && minimalHoursListPreference.getValue() != null)
                DeviceCheck.setMinimalHoursToFillScreen(Integer.parseInt(minimalHoursListPreference.getValue()));

            Options.getWrite().apply();
            Options.getWrite().apply();
        }

        /**
         * Runs on every onStart, so the screen shows the current DeviceCheck state each time it
         * becomes visible.
         */
        private void applySettings() {
            SwitchPreferenceCompat fpsCounterPref = ((SwitchPreferenceCompat) findPreference("fps_counter"));
            fpsCounterPref.setChecked(DeviceCheck.isFpsCounterEnabled());

            SwitchPreferenceCompat debugPanelPref = ((SwitchPreferenceCompat) findPreference("debug_panel"));
            // The debug panel and do-not-lock switches are shown only when DebugFlags.logEnabled
            // is true.
            debugPanelPref.setVisible(DebugFlags.logEnabled);
            debugPanelPref.setChecked(DeviceCheck.isDebugPanelEnabled());

            SwitchPreferenceCompat parallaxPanelSwitch = ((SwitchPreferenceCompat) findPreference("parallax_panel"));
            parallaxPanelSwitch.setChecked(DeviceCheck.parallaxPanel.isEnabled());

            ((SwitchPreferenceCompat) findPreference("debug_visibility")).setChecked(DeviceCheck.isDebugVisibility());

            SwitchPreferenceCompat doNotLockLandscapesPref = ((SwitchPreferenceCompat) findPreference("do_not_lock_landscapes"));
            doNotLockLandscapesPref.setChecked(DeviceCheck.isDoNotLockLandscapes());
            doNotLockLandscapesPref.setVisible(DebugFlags.logEnabled);

            this.setupGeoLocation();
            this.setupMinimalHours();
        }

        /**
         * Builds the monitor list at runtime. "Pure Android" comes first, then one fused option
         * chosen by store type. Display names and stored values sit at matching indexes. The list
         * is hidden unless logging is enabled or the store type matches the one tested here.
         */
        private void setupGeoLocation() {
            String currentMonitor = DeviceCheck.getGeoLocationMonitor();
            CustomListPreference geoLocationListPref = (CustomListPreference) this.findPreference("geo_location_monitor");
            if (!DebugFlags.logEnabled && !StoreInfo.storeType.equals(HostModel.StoreType.HUAWEI)) {
                geoLocationListPref.setVisible(false);
                return;
            }

            // The singleton lists are wrapped in ArrayList because the second option is added
            // afterwards.
            List<String> geoLocationMonitors = new ArrayList<>(Collections.singletonList("Pure Android"));
            List<String> geoLocationMonitorValues = new ArrayList<>(Collections.singletonList("pure_android"));

            if (StoreInfo.storeType.equals(HostModel.StoreType.HUAWEI)) {
                geoLocationMonitors.add("Huawei Fused");
                geoLocationMonitorValues.add("huawei_fused");
            } else {
                geoLocationMonitors.add("Google Fused");
                geoLocationMonitorValues.add("google_fused");
            }

            geoLocationListPref.setEntries(geoLocationMonitors.toArray(new String[0]));
            geoLocationListPref.setEntryValues(geoLocationMonitorValues.toArray(new String[0]));
            geoLocationListPref.setDialogTitle(LocaleManager.translate("GeoLocation monitor"));
            geoLocationListPref.setValue(currentMonitor);

            // The choice goes to DeviceCheck at once, not through saveSettings. The summary is
            // updated by finding the new value's index among the entry values and showing the
            // entry at that same index.
            geoLocationListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DeviceCheck.setGeoLocationMonitor((String) newValue);
                    int selectedIndex = Arrays.asList(geoLocationListPref.getEntryValues()).indexOf(newValue);
                    if (selectedIndex != -1) {
                        geoLocationListPref.setSummary(geoLocationListPref.getEntries()[selectedIndex]);
                    }
                    return true;
                }
            });

            // Uses the same index lookup for the initial summary. If the stored monitor is not in
            // the list, indexOf returns -1 and the summary is left as it was.
            int selectedIndex = Arrays.asList(geoLocationListPref.getEntryValues()).indexOf(currentMonitor);
            if (selectedIndex != -1) {
                geoLocationListPref.setSummary(geoLocationListPref.getEntries()[selectedIndex]);
            }
        }

        /**
         * Offers 19 choices from 6 to 24 hours, where index i maps to 6 + i. So i = 0 gives "6"
         * and i = 18 gives "24". Entries and values are the same strings, which saveSettings later
         * parses back to an int.
         */
        private void setupMinimalHours() {
            CustomListPreference minimalHoursListPreference = (CustomListPreference) this.findPreference("minimal_hours_to_fill_screen");

            if (!DebugFlags.logEnabled) {
                minimalHoursListPreference.setVisible(false);
                return;
            }

            // Turned into a string so setValue can match it against the entry values. A stored
            // number outside 6 to 24 matches no entry.
            String currentMinimalHoursStr = DeviceCheck.getMinimalHoursToFillScreen() + "";

            String[] minimalHoursEntries = new String[19];
            String[] minimalHoursEntryValues = new String[19];

            for (int i = 0; i < 19; i++) {
                minimalHoursEntries[i] = (6 + i) + "";
                minimalHoursEntryValues[i] = (6 + i) + "";
            }


            minimalHoursListPreference.setEntries(minimalHoursEntries);
            minimalHoursListPreference.setEntryValues(minimalHoursEntryValues);
            minimalHoursListPreference.setDialogTitle(LocaleManager.translate("Minimal hours to fill screen"));
            minimalHoursListPreference.setValue(currentMinimalHoursStr);
        }

        @Override
        protected void onCreatePreferences(Bundle bundle) {
            addPreferencesFromResource(R.xml.debug_settings);

            placeholder();
        }

        @Override
        public void onPause() {
            saveSettings();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            applySettings();
        }

        private void placeholder() {
        }
    }

}
