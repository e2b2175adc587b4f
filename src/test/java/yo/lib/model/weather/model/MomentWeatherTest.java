/*
 * Tests how MomentWeather reads JSON, how WeatherUtil formats it in metric and US units, and how
 * its JSON round trip keeps errors and custom values. It also checks how Cwf picks among forecast
 * intervals. fetchWeather asks the StandInServer rule for a current-weather reply and returns its
 * weather object. The expected strings are computed from that same JSON, so the assertions hold
 * for whatever values the server sends. read always calls readJson and then apply before any field
 * is checked. The unit choice is global through UnitManager, so the formatting test switches back
 * to metric at its end.
 */
package yo.lib.model.weather.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppException;
import app.i18n.LocaleManager;
import support.lib.unit.UnitManager;
import yo.lib.model.StandInServer;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;

@RunWith(RobolectricTestRunner.class)
public class MomentWeatherTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();


    @Before
    public void setUp() {
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
    }

    /** The "weather" object of a current-weather reply for Reykjavik, which is never 20° or warmer. */
    private static JSONObject fetchWeather() throws Exception {
        URL url = new URL(server.url + "/?request=current&location=gn:3413829&output=json&format=2");
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONObject("weather");
        }
    }

    private static float value(JSONObject o, String key) throws Exception {
        // Each measured value is a string under its key's value field, so it is parsed as a float.
        return Float.parseFloat(o.getJSONObject(key).getString("value"));
    }

    private static String round(float x) {
        // Math.round rounds halves upward, e.g. 2.5 gives 3 and -2.5 gives -2.
        return "" + Math.round(x);
    }

    /**
     * Builds the expected visibility text. Below 2000 metres the value goes to the small unit,
     * e.g. 1500 m times 3.28084 is 4921 ft. Otherwise it is divided into the big unit, with one
     * decimal below 10 and whole numbers from 10, e.g. 8500 m is 8.5 km and 12000 m is 12 km.
     */
    private static String distance(float x, float perUnit, String big, float perSmall, String small) {
        if (x < 2000) return round(x * perSmall) + " " + small;
        float d = x / perUnit;
        return (d < 10 ? String.format(Locale.US, "%.1f", d) : round(d)) + " " + big;
    }

    private static MomentWeather read(JSONObject json) {
        MomentWeather weather = new MomentWeather();
        weather.readJson(json);
        weather.apply();
        return weather;
    }

    private static void assertFormats(MomentWeather w, String temperature, String feelsLike, String wind,
                                      String pressure, String visibility) {
        assertEquals(temperature, WeatherUtil.formatTemperature(w, false));
        assertEquals("Feels like " + feelsLike + "°", WeatherUtil.formatFeelsLike(w));
        assertEquals(wind, WeatherUtil.formatWindSpeed(w));
        assertEquals(pressure, WeatherUtil.formatPressureValue(w));
        assertEquals("Visibility " + visibility, WeatherUtil.formatVisibility(w));
    }

    @Test
    public void serverWeatherIsFormattedInMetricAndUsUnits() throws Exception {
        JSONObject json = fetchWeather();
        MomentWeather weather = read(json);

        float t = value(json, "temperature");
        JSONObject wind = json.getJSONObject("wind");
        float speed = value(wind, "speed");
        float gusts = value(wind, "gusts");
        float pressure = value(json, "pressure");
        float visibility = value(json, "visibility");
        // Wind chill from the gusts in km/h at 10° or below, else the temperature itself (below 20°).
        double kph = gusts * 3.6;
        float feels = t > 10 || kph <= 4.8 ? t : (float) (13.12 + 0.6215 * t - 11.37 * Math.pow(kph, 0.16)
                + 0.3965 * t * Math.pow(kph, 0.16));
        String description = json.getJSONObject("sky").getJSONObject("description").getString("value");

        assertTrue(weather.have);
        assertEquals(json.getJSONObject("station").getString("id"), weather.getStationId());
        assertEquals(json.getJSONObject("link").getString("url"), weather.link.url);
        // Overcast is expected to show as Cloudy; any other description is expected unchanged.
        assertEquals(description.equals("Overcast") ? "Cloudy" : description, WeatherUtil.formatDescription(weather));

        UnitManager.getInstance().select("metric");
        assertFormats(weather, round(t) + "°", round(feels),
                round(speed * 3.6f) + "-" + round(gusts * 3.6f) + " km/h", round(pressure) + " mb",
                distance(visibility, 1000, "km", 1, "m"));

        UnitManager.getInstance().select("us");
        // US conversions are °F = °C × 1.8 + 32, mph = m/s × 2.236936, and inches = mb × 0.02953
        // with two decimals, e.g. 1013 mb gives 29.91 in. Visibility is in miles from 2000 m up
        // and in feet below that.
        assertFormats(weather, round(t * 1.8f + 32), round(feels * 1.8f + 32),
                round(speed * 2.236936f) + "-" + round(gusts * 2.236936f) + " mph",
                String.format(Locale.US, "%.2f in", pressure * 0.02953f),
                distance(visibility, 1609.344f, "mi", 3.28084f, "ft"));
        // UnitManager is shared, so metric is restored for the tests that follow.
        UnitManager.getInstance().select("metric");
    }

    private static MomentWeather roundTrip(MomentWeather weather) {
        JSONObject saved = new JSONObject();
        weather.writeJson(saved);
        return read(saved);
    }

    @Test
    public void roundTripClearAndErrorValues() throws Exception {
        // The cache writes and reads back weather as it came; the feels-like value is computed.
        MomentWeather weather = read(fetchWeather());
        // The error is set on weather that also holds values, so the round trip has to carry both.
        weather.setError(new AppException("stale", "Update error"));
        weather.apply();
        MomentWeather copy = roundTrip(weather);
        assertEquals(weather.toString(), copy.toString());
        assertEquals("stale", copy.getError().getId());
        assertEquals(weather.link.url, copy.link.url);
        // A custom feels-like value survives as well.
        weather.feelsLikeTemperature.getCustomValue().setValue(-7.4f);
        // invalidate and apply follow the custom value before writeJson, so the written state
        // includes it.
        weather.invalidate();
        weather.apply();
        copy = roundTrip(weather);
        assertEquals(-7.4f, copy.feelsLikeTemperature.getValue(), 0.001f);
        assertEquals(weather.toString(), copy.toString());

        // After clear and apply, every field must report isProvided as false and the temperature
        // must format as a question mark.
        copy.clear();
        copy.apply();
        assertFalse(copy.have);
        assertFalse(copy.temperature.isProvided() || copy.feelsLikeTemperature.isProvided()
                || copy.sky.isProvided() || copy.wind.isProvided() || copy.humidity.isProvided()
                || copy.pressure.isProvided() || copy.visibility.isProvided() || copy.getDewPoint().isProvided()
                || copy.updateTime.isProvided());
        assertEquals("?", WeatherUtil.formatTemperature(copy, false));

        // A value that carries an error is there, but not usable; nor is what is derived from it.
        MomentWeather broken = read(new JSONObject("{\"temperature\": {\"value\": \"5\", \"error\": \"noData\"},"
                + " \"humidity\": {\"value\": \"0.5\"}, \"visibility\": {\"error\": \"noData\"}}"));
        assertTrue(broken.have && broken.temperature.isProvided());
        assertEquals("?", WeatherUtil.formatTemperature(broken, false));
        assertEquals("Feels like ?", WeatherUtil.formatFeelsLike(broken));
        assertEquals("Dew point ?", WeatherUtil.formatDewPoint(broken));
        assertEquals("Visibility ?", WeatherUtil.formatVisibility(broken));
        // A weather with only an error has no weather.
        MomentWeather failed = read(new JSONObject("{\"error\": {\"id\": \"noData\", \"message\": \"No data\"}}"));
        assertFalse(failed.have);
        assertEquals("No data", failed.getError().getMessageText());
    }

    private static WeatherInterval interval(String sky) throws Exception {
        WeatherInterval interval = new WeatherInterval();
        // Only the sky part is filled, so the intervals differ only in precipitation or
        // thunderstorm.
        interval.getWeather().readJson(new JSONObject("{\"sky\": " + sky + "}"));
        return interval;
    }

    @Test
    public void strongerIntervalIsPicked() throws Exception {
        WeatherInterval light = interval("{\"precipitation\": {\"mode\": \"rain\", \"intensity\": \"light\"}}");
        WeatherInterval heavy = interval("{\"precipitation\": {\"mode\": \"rain\", \"intensity\": \"heavy\"}}");
        WeatherInterval snow = interval("{\"precipitation\": {\"mode\": \"snow\", \"intensity\": \"heavy\"}}");
        WeatherInterval thunder = interval("{\"thunderstorm\": {\"value\": \"yes\"}}");
        // With the same precipitation mode, higher intensity wins: heavy rain over two light ones.
        assertSame(heavy, Cwf.pickWeatherIntervalByPriorityAndIntensity(Arrays.asList(light, heavy, light)));
        // Rain ranks above snow whatever the intensity, and a thunderstorm above both.
        assertSame(light, Cwf.pickWeatherIntervalByPriorityAndIntensity(Arrays.asList(snow, light)));
        assertSame(thunder, Cwf.pickWeatherIntervalByPriorityAndIntensity(Arrays.asList(heavy, thunder, snow)));
    }
}
