package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.i18n.LocaleManager;

import lib.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;
import yo.host.model.ConfigStore;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.repository.Options;

public class AdvancedActivity extends BaseActivity {

    public AdvancedActivity() {
        super(Host.getInstance().hostCallback, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(LocaleManager.translate("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BasePreferenceFragment {

        /**
         * Reads the current switch states back into storage; it runs on every pause, so any change
         * is kept even without an explicit save.
         */
        private void saveSettings() {
            HostPreferences.setFunEnabled(((SwitchPreferenceCompat) a("fun")).I());
            HostPreferences.setExitConfirmation(((SwitchPreferenceCompat) a("exit_confirmation")).I());
            HostPreferences.setAnimatePhotoLandscapes(((SwitchPreferenceCompat) a("animate_photo_landscapes")).I());
            DeviceCheck.setTomorrowVisible(((SwitchPreferenceCompat) a("tomorrow_visible")).I());
            Options.getWrite().apply();
        }

        private void applySettings() {
            SwitchPreferenceCompat funPref = (SwitchPreferenceCompat) a("fun");
            funPref.f(HostPreferences.isFunEnabled());

            SwitchPreferenceCompat exitPref = (SwitchPreferenceCompat) a("exit_confirmation");
            exitPref.f(HostPreferences.isExitConfirmation());

            // Exit confirmation can only be changed when isNotLicensed() is true; in every other
            // case the switch is disabled.
            ConfigStore configStore = Host.getInstance().getModel().getConfigStore();
            if (!configStore.isNotLicensed()) {
                exitPref.e(false);
            }

            Preference advertisingPref = a("advertising");
            RemoteConfigController config = Host.getInstance().getSettings();
            // Advertising choices are offered only to non-licensed users and only while the remote
            // "support_gdpr" flag is set.
            boolean isAdvertisingSupported = configStore.isNotLicensed() && config.getBooleanValue("support_gdpr");
            if (isAdvertisingSupported) {
                advertisingPref.a((Preference.OnPreferenceClickListener) this);
            } else {
                advertisingPref.e(false);
            }

            SwitchPreferenceCompat tomorrowVisiblePreference = ((SwitchPreferenceCompat) a("tomorrow_visible"));
            tomorrowVisiblePreference.f(DeviceCheck.isTomorrowVisible());
            tomorrowVisiblePreference.e(true);


            SwitchPreferenceCompat animatePhotoLandscapesPref = (SwitchPreferenceCompat) a("animate_photo_landscapes");
            animatePhotoLandscapesPref.f(HostPreferences.isAnimatePhotoLandscapes());
            // Photo-landscape animation is locked when the remote parallax flag is off, but its
            // stored value is still shown.
            boolean isMagicPhotoEnabled = config.getBooleanValue("photo_landscape_magic_parallax");
            if (!isMagicPhotoEnabled) {
                animatePhotoLandscapesPref.e(false);
            }

            Preference advancedWeatherPref = this.a("send_report");
            // A null check guards this listener, because the layout may not contain "send_report".
            if (advancedWeatherPref != null) advancedWeatherPref.a((Preference.OnPreferenceClickListener) this);
        }

        @Override
        protected void onCreatePreferences(Bundle bundle) {
            a(R.xml.advanced_settings);

            PreferenceScreen root = (PreferenceScreen) a("root");
            Preference fun = a("fun");
            fun.b(LocaleManager.translate("I want to have fun"));

            fun.a(LocaleManager.translate("Enable surprises"));
            a("exit_confirmation").b(LocaleManager.translate("Exit confirmation"));
            a("animate_photo_landscapes").b(LocaleManager.translate("Animate photo-landscapes"));

            a("advertising").b(LocaleManager.translate("Advertising"));
            a("send_report").b(LocaleManager.translate("Send report"));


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

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.i();

            if ("send_report".equalsIgnoreCase(key)) {
                // Result 5 asks the caller to send a report and result 8 to open the advertising
                // settings; the caller acts on these codes after this activity finishes.
                getActivity().setResult(5);
                getActivity().finish();
                return true;
            }
            if ("advertising".equalsIgnoreCase(key)) {
                getActivity().setResult(8);
                getActivity().finish();
                return true;
            }

            return false;
        }
    }
}
