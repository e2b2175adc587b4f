/*
 * Walks one TvSettings session through the root rows in turn: sound (3), units (2), weather
 * providers (5) and daydream (1). Each choice is checked where the program reads it:
 * SoundSettings, WeatherUtil formatting, the saved Options JSON and new weather loads. Each
 * section ends with back() to the root, so the next section's row ids apply to the root step.
 */
package yo.tv.settings;

import android.content.Intent;

import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.Host;
import yo.host.HostLoad;
import yo.host.settings.SoundSettings;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TvSettingsActivity opens its guided steps; each choice is written where the steps write it
 * and read back by the program.
 */
@RunWith(RobolectricTestRunner.class)
public class TvSettingsTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void stepsWriteSoundUnitsProvidersAndStartDaydream() throws Exception {
        Host host = HostLoad.load(server.url);
        TvSettings tv = TvSettings.open();
        assertTrue(tv.top() instanceof SettingsFragment);

        // Sound: 70 %, shown on the root row when Back returns to it.
        assertTrue(tv.click(3) instanceof SoundFragment);
        tv.click(7);
        assertEquals(0.7f, SoundSettings.getVolume(), 0.001f);
        // Back rebuilds the root row, so its description shows the new volume as 70%.
        assertEquals("70%", tv.back().findActionById(3).getDescription().toString());
        // A volume between the steps (as the phone's slider sets it) checks the nearest step alone.
        SoundSettings.setVolume(0.35f);
        List<GuidedAction> volumes = tv.click(3).getActions();
        assertEquals(1, volumes.stream().filter(GuidedAction::isChecked).count());
        // Exactly one row is checked, and it is row 4, for a volume set outside the step values.
        assertTrue(volumes.get(4).isChecked());
        tv.back();

        // Units: the US system, then Celsius for the temperature (the custom system).
        Location home = HostLoad.homeWithWeather(host);
        assertTrue(tv.click(2) instanceof UnitsFragment);
        assertTrue(tv.click(1) instanceof UnitSystemFragment);
        // Row 0 of the system step is the US system, as the Units row's description read after
        // Back confirms.
        tv.click(0);
        // The Units step shows the new system at once.
        assertEquals("US", tv.back().findActionById(1).getDescription().toString());
        assertTrue(WeatherUtil.formatTemperature(home.weather.current.weather, true).endsWith("°F"));
        assertTrue(WeatherUtil.formatPressureValue(home.weather.current.weather).endsWith(" in"));
        // Row 2 of the units step opens the temperature options. Choosing row 0 there turns the
        // system to custom with Celsius, as the saved JSON below shows.
        assertTrue(tv.click(2) instanceof SettingOptionsFragment);
        tv.click(0);
        tv.back();
        assertTrue(WeatherUtil.formatTemperature(home.weather.current.weather, true).endsWith("°C"));
        // The options are saved before the JSON is read, so the check sees what the steps wrote.
        host.getModel().getModelSync().saveOptions();
        JSONObject units = Options.getRead().getJson().getJSONObject("unitSystem");
        assertEquals("custom", units.getString("selected"));
        assertEquals("c", units.getJSONObject("customUnitSystem").getString("temperature"));
        tv.back();

        // Weather providers: Open Weather Map for the current weather, Foreca for the forecast.
        assertTrue(tv.click(5) instanceof WeatherProviderFragment);
        assertTrue(tv.click(1) instanceof CurrentWeatherFragment);
        // Row 5 of the current-weather step is "owm" and row 2 of the forecast step is "foreca",
        // as the ids checked below show.
        tv.click(5);
        assertTrue(tv.back() instanceof WeatherProviderFragment);
        assertTrue(tv.click(2) instanceof ForecastFragment);
        tv.click(2);
        tv.back();
        assertEquals("owm", Options.getRead().getJson().getJSONObject("weather").getString("currentProviderId"));
        // New loads start after the choices, and the cache records for their requests show which
        // provider answered each one.
        WeatherLoadTask current = home.weather.current.loadWeather(true);
        WeatherLoadTask forecast = home.weather.forecast.loadWeather(true);
        HostLoad.waitFor(() -> current.isFinished() && forecast.isFinished());
        // The stand-in server answers for the provider the request names.
        assertEquals("owm", WeatherManager.geti().getCache().getRecord(current.getRequest(), false).getSourceProviderId());
        assertEquals("foreca", WeatherManager.geti().getCache().getRecord(forecast.getRequest(), false).getSourceProviderId());
        tv.back();

        // Daydream: the TV's daydream settings.
        tv.click(1);
        // Robolectric records the intent that root row 1 starts instead of launching it, so its
        // component can be checked.
        Intent started = shadowOf(tv.activity).getNextStartedActivity();
        assertEquals("com.android.tv.settings.device.display.daydream.DaydreamActivity", started.getComponent().getClassName());
    }
}
