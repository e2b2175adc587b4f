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

        private void saveSettings() {
            DeviceCheck.setFpsCounterEnabled(((SwitchPreferenceCompat) a("fps_counter")).I());
            DeviceCheck.setDebugPanelEnabled(((SwitchPreferenceCompat) a("debug_panel")).I());
            DeviceCheck.parallaxPanel.setEnabled(((SwitchPreferenceCompat) a("parallax_panel")).I());
            DeviceCheck.setDebugVisibility(((SwitchPreferenceCompat) a("debug_visibility")).I());
            DeviceCheck.setDoNotLockLandscapes(((SwitchPreferenceCompat) a("do_not_lock_landscapes")).I());
            ListPreference minimalHoursListPreference = (ListPreference) this.a("minimal_hours_to_fill_screen");
            // With no selected value the stored minimal hours stay as they are; the value is
            // always numeric because setupMinimalHours only offers the numbers 6 to 24.
            if (minimalHoursListPreference != null && minimalHoursListPreference.R() != null)
                DeviceCheck.setMinimalHours(Integer.parseInt(minimalHoursListPreference.R()));

            Options.getWrite().apply();
            Options.getWrite().apply();
        }

        private void applySettings() {
            SwitchPreferenceCompat fpsCounterPref = ((SwitchPreferenceCompat) a("fps_counter"));
            fpsCounterPref.f(DeviceCheck.isFpsCounterEnabled());

            SwitchPreferenceCompat debugPanelPref = ((SwitchPreferenceCompat) a("debug_panel"));
            debugPanelPref.e(DebugFlags.logEnabled);
            debugPanelPref.f(DeviceCheck.isDebugPanelEnabled());

            SwitchPreferenceCompat parallaxPanelSwitch = ((SwitchPreferenceCompat) a("parallax_panel"));
            parallaxPanelSwitch.f(DeviceCheck.parallaxPanel.isEnabled());

            ((SwitchPreferenceCompat) a("debug_visibility")).f(DeviceCheck.isDebugVisibility());

            SwitchPreferenceCompat doNotLockLandscapesPref = ((SwitchPreferenceCompat) a("do_not_lock_landscapes"));
            doNotLockLandscapesPref.f(DeviceCheck.isDoNotLockLandscapes());
            doNotLockLandscapesPref.e(DebugFlags.logEnabled);

            this.setupGeoLocation();
            this.setupMinimalHours();
        }

        private void setupGeoLocation() {
            String currentMonitor = DeviceCheck.getGeoLocationMonitor();
            CustomListPreference geoLocationListPref = (CustomListPreference) this.a("geo_location_monitor");
            // The geo-location monitor can be chosen only in log-enabled builds or Huawei store
            // builds, and is disabled everywhere else.
            if (!DebugFlags.logEnabled && !StoreInfo.storeType.equals(HostModel.StoreType.HUAWEI)) {
                geoLocationListPref.e(false);
                return;
            }

            // The list always holds exactly two entries: "pure_android" plus the fused provider of
            // the store.
            List<String> geoLocationMonitors = new ArrayList<>(Collections.singletonList("Pure Android"));
            List<String> geoLocationMonitorValues = new ArrayList<>(Collections.singletonList("pure_android"));

            if (StoreInfo.storeType.equals(HostModel.StoreType.HUAWEI)) {
                geoLocationMonitors.add("Huawei Fused");
                geoLocationMonitorValues.add("huawei_fused");
            } else {
                geoLocationMonitors.add("Google Fused");
                geoLocationMonitorValues.add("google_fused");
            }

            geoLocationListPref.a(geoLocationMonitors.toArray(new String[0]));
            geoLocationListPref.b(geoLocationMonitorValues.toArray(new String[0]));
            geoLocationListPref.c((CharSequence) LocaleManager.translate("GeoLocation monitor"));
            geoLocationListPref.f(currentMonitor);

            geoLocationListPref.a(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DeviceCheck.setGeoLocationMonitor((String) newValue);
                    // The summary is set by hand because CustomListPreference hides the automatic
                    // one. A value that is not among the entries is saved, but the summary stays
                    // unchanged.
                    int selectedIndex = Arrays.asList(geoLocationListPref.Q()).indexOf(newValue);
                    if (selectedIndex != -1) {
                        geoLocationListPref.a(geoLocationListPref.O()[selectedIndex]);
                    }
                    return true;
                }
            });

            int selectedIndex = Arrays.asList(geoLocationListPref.Q()).indexOf(currentMonitor);
            if (selectedIndex != -1) {
                geoLocationListPref.a(geoLocationListPref.O()[selectedIndex]);
            }
        }

        private void setupMinimalHours() {
            CustomListPreference minimalHoursListPreference = (CustomListPreference) this.a("minimal_hours_to_fill_screen");

            if (!DebugFlags.logEnabled) {
                minimalHoursListPreference.e(false);
                return;
            }

            // Offers 19 values from 6 to 24; for example, i = 18 gives 6 + 18 = 24.
            String currentMinimalHoursStr = DeviceCheck.getMinimalHours() + "";

            String[] minimalHoursEntries = new String[19];
            String[] minimalHoursEntryValues = new String[19];

            for (int i = 0; i < 19; i++) {
                minimalHoursEntries[i] = (6 + i) + "";
                minimalHoursEntryValues[i] = (6 + i) + "";
            }


            minimalHoursListPreference.a(minimalHoursEntries);
            minimalHoursListPreference.b(minimalHoursEntryValues);
            minimalHoursListPreference.c((CharSequence) LocaleManager.translate("Minimal hours to fill screen"));
            minimalHoursListPreference.f(currentMinimalHoursStr);
        }

        @Override
        protected void onCreatePreferences(Bundle bundle) {
            a(R.xml.debug_settings);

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
