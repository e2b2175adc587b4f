package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.core.AppConfig;
import app.core.android.intent.IntentHelper;
import app.i18n.LocaleManager;
import support.core.DebugFlags;

import lib.android.ui.BaseActivity;
import ui.text.UnitsText;

import yo.activity.v2.Subscription;
import yo.activity.v2.SubscriptionUtil;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.Host;
import yo.host.model.HostInfo;
import yo.host.model.HostModel;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.settings.SoundSettings;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

/**
 * Screen of top-level options; some entries do not act here but close this activity with a result
 * code for the caller to handle.
 */
public class SettingsActivity extends BaseActivity {
  @Override
  protected void doCreate(Bundle savedInstanceState) {
    // If the "Options" key has no translation, the English word "Settings" is shown instead.
    String title = LocaleManager.translate("Options");
    if (title.equals("Options")) {
      title = "Settings";
    }
    setTitle(title);
    // Hardware volume keys adjust the music stream, the one the sound preview below plays on.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected Fragment createFragment(Bundle bundle) {
    return new SettingsFragment();
  }

  public SettingsActivity() {
    super(Host.getInstance().hostCallback, android.R.id.content);
  }

  public static class SettingsFragment extends BasePreferenceFragment {

    private Preference debugPreference;

    /**
     * Called from onPause, so leaving the screen always writes the switches and the sound volume.
     */
    private void saveSettings() {
      // update parallax effect
      SwitchPreferenceCompat p = (SwitchPreferenceCompat) findPreference("parallax_effect");
      // "parallax_effect" is cast and read without a null check, so the settings XML must always
      // declare it; "full_screen" may be absent.
      HostPreferences.setParallaxEnabled(p.I());
      // full screen
      p = (SwitchPreferenceCompat) findPreference("full_screen");
      if (p != null) HostPreferences.setFullScreen(p.I());
      SoundPreference sp = (SoundPreference) findPreference("sound");
      // The seek bar's 0..100 progress is stored as a 0..1 volume, e.g. 60 becomes 0.6.
      SoundSettings.setVolume((float)sp.getProgress() / 100);
      // Preview players are freed here so the rain sound stops once the screen is paused.
      sp.releasePlayers();

      // Commits the pending option writes in one batch after every value is set.
      Options.getWrite().apply();
    }

    @Override
    public void onResume() {
      super.onResume();
      RemoteConfigController remoteConfig = Host.getInstance().getSettings();
      final PreferenceScreen screen = (PreferenceScreen) findPreference("root");

      Preference p;
      p = findPreference("download_new_version");
      AppConfig.log(
              "SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isReleaseUpdateRequired() +
                      ", release_version_code=" + remoteConfig.getLongValue("release_version_code"));

      // Here p is dereferenced before any null check, so "download_new_version" must exist
      // whenever an update is required.
      if (remoteConfig.isReleaseUpdateRequired()) {
        p.setOnPreferenceClickListener(this);
      } else if (p != null) {
        p.e(false);
      }

      p = findPreference("get_full_version");
      if (Host.getInstance().getModel().getConfigStore().canGetFullVersion()) {
        p.setOnPreferenceClickListener(this);
      } else if (p != null) {
        p.e(false);
      }

      // Subscriptions
      Subscription activeSubscription = SubscriptionUtil.getActiveSubscription();
      boolean hasSubscriptionProducts = Host.getInstance().getModel().getConfigStore().hasSubscriptions();
      boolean analyticsEnabled = DebugFlags.analyticsEnabled;

      // p still points at "get_full_version" here, so that entry is hidden whenever subscription
      // products exist.
      if (hasSubscriptionProducts) {
        p.e(false);
      }
      p = findPreference("subscriptions");
      p.setOnPreferenceClickListener(this);
      // Subscription products show either "subscriptions" (no active subscription) or
      // "subscription_settings" (active one), never both.
      p.e(hasSubscriptionProducts && activeSubscription == null);

      p = findPreference("subscription_settings");
      p.setOnPreferenceClickListener(this);
      p.e(hasSubscriptionProducts && activeSubscription != null);

      p = findPreference("units");
      p.setOnPreferenceClickListener(this);
      p.a(UnitsText.getSummary());

      p = findPreference("notification");
      p.setOnPreferenceClickListener(this);

      p = findPreference("alarm_clock");
      if (p != null) {
        p.setOnPreferenceClickListener(this);
      }

      p = findPreference("full_screen");

      PreferenceCategory androidCategory = (PreferenceCategory)screen.c("android");

      p = findPreference("wallpaper");
      if (p != null) {
        if (HostInfo.storeType == HostModel.StoreType.AMAZON) {
          p.e(false);
        } else {
          p.setOnPreferenceClickListener(this);
        }
      }
      p = findPreference("dream");
      p.setOnPreferenceClickListener(this);

      p = findPreference("advanced");
      p.setOnPreferenceClickListener(this);

      PreferenceCategory moreCategory = (PreferenceCategory)findPreference("more");

      // The debug preference is looked up once and kept, so later resumes reuse the same
      // reference.
      if (this.debugPreference == null) {
        this.debugPreference = screen.c("debug");
      }
      p = this.debugPreference;
      p.setOnPreferenceClickListener(this);
      p.e(DeviceCheck.isDebugEnabled());

      p = findPreference("about");
      p.setOnPreferenceClickListener(this);

      p = findPreference("rate");
      p.setOnPreferenceClickListener(this);

      p = findPreference("widgets");
      p.setOnPreferenceClickListener(this);

      p = findPreference("weather");
      p.setOnPreferenceClickListener(this);

      // Values are loaded last, after listeners and visibility are set up.
      loadSettings();
    }

    private void loadSettings() {
      SwitchPreferenceCompat p = (SwitchPreferenceCompat) findPreference("parallax_effect");
      p.f(HostPreferences.isParallaxEnabled());
      // full screen
      p = (SwitchPreferenceCompat) findPreference("full_screen");
      if (p != null) p.f(HostPreferences.isFullScreen());
      SoundPreference sp = (SoundPreference) findPreference("sound");
      // The stored 0..1 volume goes back to 0..100 progress, e.g. 0.6 becomes 60; the cast
      // truncates.
      sp.setPendingProgress ((int) (SoundSettings.getVolume() * 100));
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
      return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      final String key = preference.i();
      if ("download_new_version".equalsIgnoreCase(key)) {
        getActivity().setResult(9);
        getActivity().finish();
      } else if ("get_full_version".equalsIgnoreCase(key)) {
        getActivity().setResult(1);
        getActivity().finish();
      } else if ("subscriptions".equalsIgnoreCase(key)) {
        getActivity().setResult(1);
        getActivity().finish();
      } else if ("subscription_settings".equalsIgnoreCase(key)) {
        Intent intent = SubscriptionUtil.createSettingsIntent(getActivity());
        startActivity(intent);
      } else if ("units".equalsIgnoreCase(key)) {
        Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else if ("notification".equalsIgnoreCase(key)) {
        Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else if ("alarm_clock".equalsIgnoreCase(key)) {
        AlarmListActivity.start(getActivity());
      } else if ("wallpaper".equalsIgnoreCase(key)) {
        Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
        intent.putExtra("inApp", true);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 3);
      } else if ("widgets".equalsIgnoreCase(key)) {
        startActivity(new Intent(getActivity(), WidgetSettingsActivity.class));
      } else if ("dream".equalsIgnoreCase(key)) {
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, DreamSettingsActivityForApp.class);
        intent.putExtra("inApp", true);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The daydream screen opens only when an activity resolves the intent; otherwise the click
        // does nothing, yet still counts as handled.
        if (IntentHelper.isResolvable(activity, intent)) {
          startActivityForResult(intent, 2);
        }
      } else if ("debug".equalsIgnoreCase(key)) {
        Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else if ("about".equalsIgnoreCase(key)) {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else if ("rate".equalsIgnoreCase(key)) {
        getActivity().setResult(10);
        getActivity().finish();
      } else if ("advanced".equalsIgnoreCase(key)) {
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, AdvancedActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1);
      } else if ("weather".equalsIgnoreCase(key)) {
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, WeatherSettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else {
        // Unknown keys return false, so the default click handling still runs.
        return false;
      }

      return true;
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
      // The XML must be inflated before any findPreference call below; these titles are set once,
      // but visibility and listeners are set in onResume.
      addPreferencesFromResource(yo.app.R.xml.settings);

      PreferenceScreen screen = (PreferenceScreen) findPreference("root");
      Preference p;
      p = findPreference("download_new_version");
      p.b(LocaleManager.translate("Download new version!"));
      p.a(LocaleManager.translate("You need to update YoWindow"));
      p = findPreference("get_full_version");
      p.b(LocaleManager.translate("Get Full Version"));
      // The two translated parts are joined and then the whole string is passed through translate
      // again.
      p.a(LocaleManager.translate(LocaleManager.translate("No ads") + ". " + LocaleManager.translate("Remove limitations") + "."));

      findPreference("units").b(LocaleManager.translate("Units"));

      p = findPreference("notification");
      p.b(LocaleManager.translate("Notifications"));
      p.a(LocaleManager.translate("Temperature in Status Bar"));

      p = findPreference("alarm_clock");
      p.b(LocaleManager.translate("Alarm Clock"));
      p.a(LocaleManager.translate("Wake up with YoWindow"));

      findPreference("sound").b(LocaleManager.translate("Sound"));
      findPreference("view").b(LocaleManager.translate("View"));

      p = findPreference("parallax_effect");
      p.b(LocaleManager.translate("Parallax effect"));
      p.a(LocaleManager.translate("An illusion of 3D space when you tilt the device"));

      p = findPreference("full_screen");
      if (p != null) p.b(LocaleManager.translate("Full Screen"));

      findPreference("wallpaper").b("Android " + LocaleManager.translate("Wallpaper"));
      findPreference("dream").b(LocaleManager.translate("Daydream"));
      findPreference("more").b(LocaleManager.translate("More"));
      findPreference("advanced").b(LocaleManager.translate("Advanced"));
      findPreference("about").b(LocaleManager.translate("About"));
      findPreference("rate").b(LocaleManager.translate("Rate YoWindow"));
      findPreference("widgets").b(LocaleManager.translate("Widgets"));
      findPreference("weather").b(LocaleManager.translate("Weather"));
      findPreference("subscription_settings").b(LocaleManager.translate("Subscription"));
    }

    @Override
    public void onPause() {
      super.onPause();
      saveSettings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results that arrive after the host activity is no longer alive are ignored, so finish is
      // not called on a dead activity.
      if (!((BaseActivity) getActivity()).isAlive()) {
        return;
      }
      // Request codes match startActivityForResult above: 1 advanced, 2 dream, 3 wallpaper. Only
      // the listed result codes are passed up, and they close this screen.
      switch (requestCode) {
        case 2: {
          // return from dream activity
          if (resultCode == 6) {
            getActivity().setResult(resultCode);
            getActivity().finish();
          }
          break;
        }
        case 3: {
          // return from wallpaper activity
          if (resultCode == 7) {
            getActivity().setResult(resultCode);
            getActivity().finish();
          }
          break;
        }

        case 1: {
          // return from advanced settings
          if (resultCode == 5 ||
                  resultCode == 8) {
            getActivity().setResult(resultCode);
            getActivity().finish();
          }
          break;
        }
      }
    }
  }
}
