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

    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    public static class NotificationSettingsFragment extends BasePreferenceFragment {

        /**
         * Toggles only the children that depend on the main "show" switch; keys missing from the
         * XML are skipped.
         */
        private void setSubItemsEnabled(boolean enabled) {
            String[] subItemKeys = new String[]{"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};
            for (String key : subItemKeys) {
                Preference preference = this.a(key);
                if (preference != null) {
                    preference.d(enabled);
                }
            }
        }

        /**
         * Every optional switch is checked for null, because some are removed from the screen on
         * certain API levels.
         */
        private void saveSettings() {
            HostSettings.setShowNotification(((SwitchPreferenceCompat) a("show")).I());
            SwitchPreferenceCompat showOnLockScreenPreference = ((SwitchPreferenceCompat) a("show_on_lock_screen"));
            if (showOnLockScreenPreference != null) {
                HostSettings.setShowOnLockScreen(showOnLockScreenPreference.I());
            }
            SwitchPreferenceCompat umbrellaPreference = ((SwitchPreferenceCompat) a("umbrella"));
            if (umbrellaPreference != null) {
                HostSettings.setUmbrellaReminder(umbrellaPreference.I());
            }
            SwitchPreferenceCompat temperatureLeapPreference = ((SwitchPreferenceCompat) a("temperature_leap"));
            if (temperatureLeapPreference != null) {
                HostSettings.setTemperatureLeap(temperatureLeapPreference.I());
            }
            SwitchPreferenceCompat showOnTemperatureInStatusBarPreference = ((SwitchPreferenceCompat) a("show_temperature_in_status_bar"));
            if (showOnTemperatureInStatusBarPreference != null) {
                HostSettings.setShowTemperatureInStatusBar(showOnTemperatureInStatusBarPreference.I());
            }
            SwitchPreferenceCompat showForecastPreference = ((SwitchPreferenceCompat) a("show_forecast"));
            if (showForecastPreference != null) {
                HostSettings.setShowForecast(showForecastPreference.I());
            }
            SwitchPreferenceCompat landscapeNotificationPreference = ((SwitchPreferenceCompat) a("enable_landscape_notification"));
            if (landscapeNotificationPreference != null) {
                HostSettings.setLandscapeNotification(landscapeNotificationPreference.I());
            }
            ListPreference themePreference = ((ListPreference) this.a("theme"));
            if (themePreference != null && themePreference.R() != null) {
                HostSettings.setTheme(themePreference.R());
            }
            Options.getWrite().apply();
        }

        private void applySettings() {
            SwitchPreferenceCompat showPref = (SwitchPreferenceCompat) a("show");
            boolean isEnabled = HostSettings.isShowNotification();
            showPref.f(isEnabled);
            showPref.a((Preference.OnPreferenceClickListener) this);
            setSubItemsEnabled(isEnabled);

            SwitchPreferenceCompat showOnLockScreenPreference = ((SwitchPreferenceCompat) a("show_on_lock_screen"));
            if (showOnLockScreenPreference != null) {
                showOnLockScreenPreference.f(HostSettings.isShowOnLockScreen());
                showOnLockScreenPreference.a((Preference.OnPreferenceClickListener) this);
            }

            SwitchPreferenceCompat showOnTemperatureInStatusBarPreference = ((SwitchPreferenceCompat) a("show_temperature_in_status_bar"));
            if (showOnTemperatureInStatusBarPreference != null) {
                showOnTemperatureInStatusBarPreference.f(HostSettings.isShowTemperatureInStatusBar());
                showOnTemperatureInStatusBarPreference.a((Preference.OnPreferenceClickListener) this);
            }

            SwitchPreferenceCompat showForecastPreference = ((SwitchPreferenceCompat) a("show_forecast"));
            if (showForecastPreference != null) {
                showForecastPreference.f(HostSettings.isShowForecast());
                showForecastPreference.a((Preference.OnPreferenceClickListener) this);
            }

            SwitchPreferenceCompat umbrellaPreference = ((SwitchPreferenceCompat) a("umbrella"));
            if (umbrellaPreference != null) {
                umbrellaPreference.f(HostSettings.isUmbrellaReminder());
                umbrellaPreference.a((Preference.OnPreferenceClickListener) this);
            }

            SwitchPreferenceCompat temperatureLeapPreference = ((SwitchPreferenceCompat) a("temperature_leap"));
            if (temperatureLeapPreference != null) {
                temperatureLeapPreference.f(HostSettings.isTemperatureLeap());
                temperatureLeapPreference.a((Preference.OnPreferenceClickListener) this);
            }

            ListPreference themePreference = ((ListPreference) this.a("theme"));
            if (themePreference != null) {
                themePreference.f(HostSettings.getTheme());
                themePreference.a((Preference.OnPreferenceChangeListener) this);
                // Sets the summary to the selected entry, as the list does not keep it up to date
                // by itself.
                themePreference.a(themePreference.P());
            }

            SwitchPreferenceCompat landscapeNotificationPreference = ((SwitchPreferenceCompat) a("enable_landscape_notification"));
            if (landscapeNotificationPreference != null) {
                landscapeNotificationPreference.f(HostSettings.isLandscapeNotification());
                landscapeNotificationPreference.a((Preference.OnPreferenceClickListener) this);
            }

        }

        private CharSequence[] themeEntries() {
            CharSequence[] result = new CharSequence[3];
            result[0] = LocaleManager.translate("Default");
            result[1] = LocaleManager.translate("Day");
            result[2] = LocaleManager.translate("Night");
            return result;
        }

        private void setupTheme() {
            ListPreference themePreference = (ListPreference) this.a("theme");
            themePreference.b(LocaleManager.translate("Theme"));
            themePreference.a(themeEntries());
            themePreference.c(LocaleManager.translate("Theme"));
            // The default value is "default", so a theme that was never chosen maps to the first
            // entry.
            themePreference.c((Object) "default");
        }

        @Override
        protected void onCreatePreferences(Bundle bundle) {
            a(R.xml.notification_settings);

            PreferenceScreen root = (PreferenceScreen) a("root");

            Preference showPref = a("show");
            showPref.b(LocaleManager.translate("Ongoing notification"));

            Preference weatherForecastPreference = a("show_forecast");
            weatherForecastPreference.b(LocaleManager.translate("Weather forecast"));
            if (Host.getInstance().getModel().getConfigStore().isNotLicensed()) {
                weatherForecastPreference.a(LocaleManager.translate("Available in Full Version"));
            }

            Preference showOnLockScreenPreference = a("show_on_lock_screen");
            showOnLockScreenPreference.b(LocaleManager.translate("Show on Lock Screen"));
            // Lock-screen visibility is removed below API 21, where the platform has no
            // lock-screen notification visibility.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.e(showOnLockScreenPreference);
            }

            Preference showOnTemperatureInStatusBarPreference = a("show_temperature_in_status_bar");
            showOnTemperatureInStatusBarPreference.b(LocaleManager.translate("Temperature in Status Bar"));
            showOnTemperatureInStatusBarPreference.a(LocaleManager.translate("Show temperature for \"Home\" location"));
            // The status-bar temperature is offered only from API 16 up to API 25; from API 26 on
            // the item is removed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PreferenceGroup theScreen = showOnTemperatureInStatusBarPreference.l();
                theScreen.e(showOnTemperatureInStatusBarPreference);
            }

            Preference warningsCategoryPref = a("warnings");
            warningsCategoryPref.b(LocaleManager.translate("Warnings"));

            Preference umbrellaPref = a("umbrella");
            umbrellaPref.b(LocaleManager.translate("Umbrella reminder"));
            umbrellaPref.a(LocaleManager.translate("Rain warning in the morning"));

            Preference temperatureLeapPreference = a("temperature_leap");
            temperatureLeapPreference.b(LocaleManager.translate("Sudden warming or cooling"));

            Preference landscapeNotificationsPreference = a("enable_landscape_notification");
            landscapeNotificationsPreference.b(LocaleManager.translate("New landscapes added"));

            Preference viewCategoryPref = a("view");
            viewCategoryPref.b(LocaleManager.translate("View"));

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
            getActivity().setTitle(LocaleManager.translate("Notifications"));
            applySettings();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // force preference view to update
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                // The new value is written before returning true, so that saveSettings reads the
                // new theme and not the old one.
                list.f((String) newValue);
                list.a(list.P());
                saveSettings();
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.i();
            if ("show".equalsIgnoreCase(key)) {
                setSubItemsEnabled(((SwitchPreferenceCompat) preference).I());
            }
            // Every switch click saves at once, so the notification reacts without waiting for
            // onPause.
            saveSettings();
            return true;
        }

    }
}
