package yo.host.ui.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Method;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.RsSystemContext;
import lib.android.ui.BaseActivity;
import support.lib.unit.UnitManager;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.settings.HostSettings;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens opened as the program opens them (the settings from the main screen,
 * the others from the settings' entries), each showing the options and writing a change where the
 * host reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void settingsOpenTheirScreensWhichWriteWhereTheHostReads() throws Exception {
        Host host = HostLoad.load(server.url);
        // The UI atlas is not in the build; without it the ongoing notification would stay off.
        RsSystemContext.libraryTag = null;
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
        PreferenceFragmentCompat fragment = fragmentOf(settings.get());
        assertEquals("Metric", String.valueOf(fragment.findPreference("units").getSummary()));
        // Only the free edition without a licence is offered the full version.
        assertFalse(fragment.findPreference("get_full_version").isVisible());

        // Units: the US system makes WeatherUtil write Fahrenheit.
        ActivityController<UnitsSettingsActivity> units = open(settings.get(), "units", UnitsSettingsActivity.class);
        PreferenceFragmentCompat unitsFragment = fragmentOf(units.get());
        ListPreference temperature = unitsFragment.findPreference("temperature");
        assertEquals("c", temperature.getValue());
        ((UnitsSettingsActivity.UnitsFragment) unitsFragment).onPreferenceChange(temperature, "f");
        units.pause();
        assertEquals("custom", UnitManager.getInstance().getUnitSystem().id);
        // The first edit copies the shown (metric) units into the custom system, which the options
        // then hold.
        assertEquals("mb", UnitManager.getInstance().getUnitSystem().getUnit("pressure"));
        JSONObject unitSystem = Options.getRead().getJson().getJSONObject("unitSystem");
        assertEquals("custom", unitSystem.getString("selected"));
        assertEquals("f", unitSystem.getJSONObject("customUnitSystem").getString("temperature"));
        assertEquals("68°F", WeatherUtil.formatTemperature(20f, true, false));

        // Notifications: turning "show" off stops the ongoing notification and the temperature
        // leap switch is written where its controller reads it.
        ActivityController<NotificationSettingsActivity> notifications = open(settings.get(), "notification", NotificationSettingsActivity.class);
        PreferenceFragmentCompat notificationFragment = fragmentOf(notifications.get());
        SwitchPreferenceCompat show = notificationFragment.findPreference("show");
        assertTrue(show.isChecked());
        assertTrue(host.isOngoingNotificationActive());
        show.performClick();
        SwitchPreferenceCompat leap = notificationFragment.findPreference("temperature_leap");
        leap.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HostSettings.isOngoingNotificationEnabled());
        assertFalse(host.isOngoingNotificationActive());
        assertFalse(HostSettings.isTemperatureChangeNotificationEnabled());
        assertFalse(notificationFragment.findPreference("show_forecast").isEnabled());

        // Advanced: the switches show the host preferences and write them when left.
        ActivityController<AdvancedActivity> advanced = open(settings.get(), "advanced", AdvancedActivity.class);
        SwitchPreferenceCompat fun = fragmentOf(advanced.get()).findPreference("fun");
        assertTrue(fun.isChecked());
        fun.performClick();
        advanced.pause();
        assertFalse(HostPreferences.isFunEnabled());

        // Debug settings (shown in the settings once enabled from the about page) set what they
        // name.
        ActivityController<DebugSettingsActivity> debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
        SwitchPreferenceCompat fps = fragmentOf(debug.get()).findPreference("fps_counter");
        fps.performClick();
        debug.pause();
        assertTrue(DeviceCheck.isFpsCounterEnabled());

        // About: the page asks the bridge for the version.
        ActivityController<AboutActivity> about = open(settings.get(), "about", AboutActivity.class);
        Object bridge = shadowOf((WebView) about.get().findViewById(yo.app.R.id.web_content)).getJavascriptInterface("javaApi");
        Method getBuildVersion = bridge.getClass().getMethod("getBuildVersion");
        getBuildVersion.setAccessible(true);
        assertEquals("1.0", getBuildVersion.invoke(bridge));
        assertFalse(fragment.findPreference("debug").isVisible());
        bridge.getClass().getMethod("enableDebug").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.get().isFinishing());
        settings.pause().resume();
        assertTrue(fragment.findPreference("debug").isVisible());
        // "Rate" closes the settings with the result the main screen rates on.
        fragment.findPreference("rate").performClick();
        assertEquals(10, shadowOf(settings.get()).getResultCode());

        // The selected location's forecast provider, chosen on its weather settings, goes into
        // its next forecast request.
        ActivityController<LocationWeatherSettingsActivity> locationWeather = Robolectric.buildActivity(LocationWeatherSettingsActivity.class).setup();
        locationWeather.get().findViewById(yo.app.R.id.forecast_provider_property).performClick();
        Intent pick = shadowOf(locationWeather.get()).getNextStartedActivityForResult().intent;
        ActivityController<ForecastWeatherLocationSettingsActivity> providers = Robolectric.buildActivity(ForecastWeatherLocationSettingsActivity.class, pick).setup();
        ListView providerList = (ListView) ((ViewGroup) providers.get().findViewById(android.R.id.content)).getChildAt(0);
        // The National Weather Service is not offered outside the USA.
        assertEquals(4, providerList.getCount());
        providerList.performItemClick(null, 2, 2);
        assertTrue(providers.get().isFinishing());
        LocationManager lm = host.getModel().getLocationManager();
        assertEquals("owm", lm.createWeatherRequest(lm.getSelectedId(), "forecast", null).getProviderId());
    }

    private static PreferenceFragmentCompat fragmentOf(BaseActivity activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getCurrentFragment();
        assertNotNull(fragment);
        return fragment;
    }

    /**
     * Clicks the settings entry and opens the activity it starts with the intent it sends.
     */
    private static <T extends Activity> ActivityController<T> open(SettingsActivity settings, String key, Class<T> type) {
        Preference entry = fragmentOf(settings).findPreference(key);
        entry.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
