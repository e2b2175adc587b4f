/*
 * Hosts the advanced settings screen. The activity only sets its title and supplies
 * AdvancedSettingsFragment, which the base activity places in android.R.id.content. The fragment
 * inflates its preferences from XML and translates their titles. It copies stored values into the
 * switches in onStart and writes them back to HostPreferences, DeviceCheck and Options in onPause.
 * Some entries are hidden depending on license state and remote config flags. The report and
 * advertising entries change no setting: they set a result code and finish the activity.
 */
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
import yo.host.model.LicenseState;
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
         * Called from onPause, so switch changes are stored when the screen leaves the foreground.
         * A switch's checked state is saved whether or not it is visible.
         * Options.getWrite().apply() runs after all four values are set.
         */
        private void saveSettings() {
            HostPreferences.setFunEnabled(((SwitchPreferenceCompat) findPreference("fun")).isChecked());
            HostPreferences.setExitConfirmation(((SwitchPreferenceCompat) findPreference("exit_confirmation")).isChecked());
            HostPreferences.setAnimatePhotoLandscapes(((SwitchPreferenceCompat) findPreference("animate_photo_landscapes")).isChecked());
            DeviceCheck.setTomorrowVisible(((SwitchPreferenceCompat) findPreference("tomorrow_visible")).isChecked());
            Options.getWrite().apply();
        }

        /**
         * Runs on every onStart, so values changed elsewhere appear each time the screen returns.
         */
        private void applySettings() {
            SwitchPreferenceCompat funPref = (SwitchPreferenceCompat) findPreference("fun");
            funPref.setChecked(HostPreferences.isFunEnabled());

            SwitchPreferenceCompat exitPref = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            exitPref.setChecked(HostPreferences.isExitConfirmation());

            LicenseState configStore = Host.getInstance().getModel().getConfigStore();
            // Exit confirmation is visible only to unlicensed users. For licensed users it is
            // hidden, but its checked state is still written back on pause.
            if (!configStore.isNotLicensed()) {
                exitPref.setVisible(false);
            }

            Preference advertisingPref = findPreference("advertising");
            RemoteConfigController config = Host.getInstance().getSettings();
            // The advertising entry needs both an unlicensed state and the support_gdpr remote
            // flag. For example, a licensed user never sees it, whatever the flag says.
            boolean isAdvertisingSupported = configStore.isNotLicensed() && config.getBooleanValue("support_gdpr");
            if (isAdvertisingSupported) {
                advertisingPref.setOnPreferenceClickListener(this);
            } else {
                advertisingPref.setVisible(false);
            }

            SwitchPreferenceCompat tomorrowVisiblePreference = ((SwitchPreferenceCompat) findPreference("tomorrow_visible"));
            tomorrowVisiblePreference.setChecked(DeviceCheck.isTomorrowVisible());
            // Made visible again explicitly on every start, regardless of its state in the XML.
            tomorrowVisiblePreference.setVisible(true);


            SwitchPreferenceCompat animatePhotoLandscapesPref = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            animatePhotoLandscapesPref.setChecked(HostPreferences.isAnimatePhotoLandscapes());
            // Hidden when the photo_landscape_magic_parallax remote flag is off. Its checked state
            // is still set above and saved on pause.
            boolean isMagicPhotoEnabled = config.getBooleanValue("photo_landscape_magic_parallax");
            if (!isMagicPhotoEnabled) {
                animatePhotoLandscapesPref.setVisible(false);
            }

            Preference advancedWeatherPref = this.findPreference("send_report");
            // This is the only lookup in this method with a null check. The listener is registered
            // only when the entry exists.
            if (advancedWeatherPref != null) advancedWeatherPref.setOnPreferenceClickListener(this);
        }

        @Override
        protected void onCreatePreferences(Bundle bundle) {
            // Titles are assigned after inflation so their text comes from LocaleManager rather
            // than from the XML.
            addPreferencesFromResource(R.xml.advanced_settings);

            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference fun = findPreference("fun");
            fun.setTitle(LocaleManager.translate("I want to have fun"));

            fun.setSummary(LocaleManager.translate("Enable surprises"));
            findPreference("exit_confirmation").setTitle(LocaleManager.translate("Exit confirmation"));
            findPreference("animate_photo_landscapes").setTitle(LocaleManager.translate("Animate photo-landscapes"));

            findPreference("advertising").setTitle(LocaleManager.translate("Advertising"));
            findPreference("send_report").setTitle(LocaleManager.translate("Send report"));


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

        /**
         * Accepts every change, because values are persisted in onPause rather than per change.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            // Keys are compared case-insensitively. The report entry sets result code 5 and
            // advertising sets 8, and both finish the activity. Returning true marks the click as
            // handled; other keys return false.
            if ("send_report".equalsIgnoreCase(key)) {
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
