/*
 * Hosts the notification settings screen; the activity supplies NotificationSettingsFragment,
 * which sets the title itself on each start. The fragment inflates the XML preferences, translates
 * titles, removes entries the running Android version does not support, and fills the theme list.
 * onStart copies HostSettings values into the widgets and registers the fragment as click and
 * change listener. Every click and every list change saves all settings at once, and onPause saves
 * them again. The main "show" switch enables or disables three dependent entries.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.i18n.LocaleManager;

import lib.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.HostSettings;
import yo.lib.model.repository.Options;

public class NotificationSettingsActivity extends BaseActivity {

    public NotificationSettingsActivity() {
        super(Host.getInstance().hostCallback, android.R.id.content);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    /**
     * Left empty because the fragment sets the title in onStart.
     */
    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    public static class NotificationSettingsFragment extends BasePreferenceFragment {

        /**
         * Enables or disables the entries that depend on the ongoing notification. A key removed
         * earlier for the running Android version yields null and is skipped.
         */
        private void setSubItemsEnabled(boolean enabled) {
            String[] subItemKeys = new String[]{"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};
            for (String key : subItemKeys) {
                Preference preference = this.findPreference(key);
                if (preference != null) {
                    preference.setEnabled(enabled);
                }
            }
        }

        /**
         * Writes every present widget to HostSettings, then applies Options. The "show" switch is
         * read without a null check, so it must always exist in the XML; the other entries may
         * have been removed in onCreatePreferences. This runs on pause, on each click and on each
         * list change, so it writes the full state every time.
         */
        private void saveSettings() {
            HostSettings.setShowNotification(((SwitchPreferenceCompat) findPreference("show")).isChecked());
            SwitchPreferenceCompat showOnLockScreenPreference = ((SwitchPreferenceCompat) findPreference("show_on_lock_screen"));
            if (showOnLockScreenPreference != null) {
                HostSettings.setShowOnLockScreen(showOnLockScreenPreference.isChecked());
            }
            SwitchPreferenceCompat umbrellaPreference = ((SwitchPreferenceCompat) findPreference("umbrella"));
            if (umbrellaPreference != null) {
                HostSettings.setUmbrellaReminder(umbrellaPreference.isChecked());
            }
            SwitchPreferenceCompat temperatureLeapPreference = ((SwitchPreferenceCompat) findPreference("temperature_leap"));
            if (temperatureLeapPreference != null) {
                HostSettings.setTemperatureLeap(temperatureLeapPreference.isChecked());
            }
            SwitchPreferenceCompat showOnTemperatureInStatusBarPreference = ((SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar"));
            if (showOnTemperatureInStatusBarPreference != null) {
                HostSettings.setShowTemperatureInStatusBar(showOnTemperatureInStatusBarPreference.isChecked());
            }
            SwitchPreferenceCompat showForecastPreference = ((SwitchPreferenceCompat) findPreference("show_forecast"));
            if (showForecastPreference != null) {
                HostSettings.setShowForecast(showForecastPreference.isChecked());
            }
            SwitchPreferenceCompat landscapeNotificationPreference = ((SwitchPreferenceCompat) findPreference("enable_landscape_notification"));
            if (landscapeNotificationPreference != null) {
                HostSettings.setLandscapeNotification(landscapeNotificationPreference.isChecked());
            }
            ListPreference themePreference = ((ListPreference) this.findPreference("theme"));
            // A theme list with no selected value leaves the stored theme unchanged.
            if (themePreference != null && themePreference.getValue() != null) {
                HostSettings.setTheme(themePreference.getValue());
            }
            Options.getWrite().apply();
        }

        private void applySettings() {
            SwitchPreferenceCompat showPref = (SwitchPreferenceCompat) findPreference("show");
            // The sub-items follow the stored state of the main switch. For example, with the
            // notification off, the lock screen, forecast and status bar entries appear disabled.
            boolean isEnabled = HostSettings.isOngoingNotificationEnabled();
            showPref.setChecked(isEnabled);
            showPref.setOnPreferenceClickListener(this);
            setSubItemsEnabled(isEnabled);

            SwitchPreferenceCompat showOnLockScreenPreference = ((SwitchPreferenceCompat) findPreference("show_on_lock_screen"));
            if (showOnLockScreenPreference != null) {
                showOnLockScreenPreference.setChecked(HostSettings.isShowOnLockScreen());
                showOnLockScreenPreference.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat showOnTemperatureInStatusBarPreference = ((SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar"));
            if (showOnTemperatureInStatusBarPreference != null) {
                showOnTemperatureInStatusBarPreference.setChecked(HostSettings.isTemperatureNotificationEnabled());
                showOnTemperatureInStatusBarPreference.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat showForecastPreference = ((SwitchPreferenceCompat) findPreference("show_forecast"));
            if (showForecastPreference != null) {
                showForecastPreference.setChecked(HostSettings.isShowForecast());
                showForecastPreference.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat umbrellaPreference = ((SwitchPreferenceCompat) findPreference("umbrella"));
            if (umbrellaPreference != null) {
                umbrellaPreference.setChecked(HostSettings.isUmbrellaReminder());
                umbrellaPreference.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat temperatureLeapPreference = ((SwitchPreferenceCompat) findPreference("temperature_leap"));
            if (temperatureLeapPreference != null) {
                temperatureLeapPreference.setChecked(HostSettings.isTemperatureChangeNotificationEnabled());
                temperatureLeapPreference.setOnPreferenceClickListener(this);
            }

            ListPreference themePreference = ((ListPreference) this.findPreference("theme"));
            if (themePreference != null) {
                // The value is set before the summary so that getEntry returns the label for the
                // stored theme.
                themePreference.setValue(HostSettings.getNotificationTheme());
                themePreference.setOnPreferenceChangeListener(this);
                themePreference.setSummary(themePreference.getEntry());
            }

            SwitchPreferenceCompat landscapeNotificationPreference = ((SwitchPreferenceCompat) findPreference("enable_landscape_notification"));
            if (landscapeNotificationPreference != null) {
                landscapeNotificationPreference.setChecked(HostSettings.isLandscapeNotification());
                landscapeNotificationPreference.setOnPreferenceClickListener(this);
            }

        }

        /**
         * Display labels in a fixed order. ListPreference pairs them by index with its entry
         * values, so this order must match the order of those values.
         */
        private CharSequence[] themeEntries() {
            CharSequence[] result = new CharSequence[3];
            result[0] = LocaleManager.translate("Default");
            result[1] = LocaleManager.translate("Day");
            result[2] = LocaleManager.translate("Night");
            return result;
        }

        private void setupTheme() {
            ListPreference themePreference = (ListPreference) this.findPreference("theme");
            themePreference.setTitle(LocaleManager.translate("Theme"));
            themePreference.setEntries(themeEntries());
            themePreference.setDialogTitle(LocaleManager.translate("Theme"));
            // Sets the value used when none is persisted. applySettings still overwrites the value
            // from HostSettings on every start.
            themePreference.setDefaultValue("default");
        }

        @Override
        protected void onCreatePreferences(Bundle bundle) {
            addPreferencesFromResource(R.xml.notification_settings);

            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference showPref = findPreference("show");
            showPref.setTitle(LocaleManager.translate("Ongoing notification"));

            Preference weatherForecastPreference = findPreference("show_forecast");
            weatherForecastPreference.setTitle(LocaleManager.translate("Weather forecast"));
            // Unlicensed users see an extra summary on the forecast entry, but the switch itself
            // is not disabled here.
            if (Host.getInstance().getModel().getConfigStore().isNotLicensed()) {
                weatherForecastPreference.setSummary(LocaleManager.translate("Available in Full Version"));
            }

            Preference showOnLockScreenPreference = findPreference("show_on_lock_screen");
            showOnLockScreenPreference.setTitle(LocaleManager.translate("Show on Lock Screen"));
            // Removed below API 21 (Lollipop). saveSettings, applySettings and setSubItemsEnabled
            // then find no preference and skip it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.removePreference(showOnLockScreenPreference);
            }

            Preference showOnTemperatureInStatusBarPreference = findPreference("show_temperature_in_status_bar");
            showOnTemperatureInStatusBarPreference.setTitle(LocaleManager.translate("Temperature in Status Bar"));
            showOnTemperatureInStatusBarPreference.setSummary(LocaleManager.translate("Show temperature for \"Home\" location"));
            // Kept only from API 16 through 26. Below Jelly Bean, or from Oreo on, the entry is
            // removed from its parent group.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PreferenceGroup theScreen = showOnTemperatureInStatusBarPreference.getParent();
                theScreen.removePreference(showOnTemperatureInStatusBarPreference);
            }

            Preference warningsCategoryPref = findPreference("warnings");
            warningsCategoryPref.setTitle(LocaleManager.translate("Warnings"));

            Preference umbrellaPref = findPreference("umbrella");
            umbrellaPref.setTitle(LocaleManager.translate("Umbrella reminder"));
            umbrellaPref.setSummary(LocaleManager.translate("Rain warning in the morning"));

            Preference temperatureLeapPreference = findPreference("temperature_leap");
            temperatureLeapPreference.setTitle(LocaleManager.translate("Sudden warming or cooling"));

            Preference landscapeNotificationsPreference = findPreference("enable_landscape_notification");
            landscapeNotificationsPreference.setTitle(LocaleManager.translate("New landscapes added"));

            Preference viewCategoryPref = findPreference("view");
            viewCategoryPref.setTitle(LocaleManager.translate("View"));

            setupTheme();
        }

        @Override
        public void onPause() {
            saveSettings();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Set on every start rather than in the activity's doCreate.
            getActivity().setTitle(LocaleManager.translate("Notifications"));
            applySettings();
        }

        /**
         * For a list, the new value is stored in the widget before saveSettings reads it. This way
         * the saved theme and the summary both reflect the choice immediately. Returning true lets
         * the framework accept the change as well.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // force preference view to update
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                list.setValue((String) newValue);
                list.setSummary(list.getEntry());
                saveSettings();
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // A click on the main switch uses its new checked state to enable or disable the
            // sub-items. Every click then saves all settings.
            if ("show".equalsIgnoreCase(key)) {
                setSubItemsEnabled(((SwitchPreferenceCompat) preference).isChecked());
            }
            saveSettings();
            return true;
        }

    }
}
