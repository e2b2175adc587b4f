package yo.host;

import android.content.Intent;
import android.net.Uri;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Starts the program under Robolectric the way Android does, its host part: the stand-in server,
 * the Application from the manifest (YoWindowApplication, which calls Host.create), the launch
 * intent and the host load. Until MainActivity is in the build, it prints the intent and what the
 * started host holds: the home location and its current weather. Not a test (surefire's name
 * patterns leave it out); README.md gives the command. System properties: start.data, the
 * intent's data URI; start.extras, its string extras as key=value,key=value.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /** The launch intent, kept for MainActivity once it is in the build. */
    public static Intent intent;

    @Test
    public void start() throws Exception {
        // The launcher's intent, or a link's (VIEW) when data is given.
        String data = System.getProperty("start.data", "");
        intent = data.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (!pair[0].isEmpty()) intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
        }
        System.out.println("intent:  " + intent.toUri(Intent.URI_INTENT_SCHEME));

        Host host = HostLoad.load(server.url);
        Location home = HostLoad.homeWithWeather(host);
        MomentWeather weather = home.weather.current.weather;
        System.out.println("server:  " + server.url);
        System.out.println("home:    " + home.getInfo().formatTitle() + " (" + home.getResolvedId() + ")");
        System.out.println("weather: " + WeatherUtil.formatTemperature(weather, false) + ", "
                + WeatherUtil.formatDescription(weather));
    }
}
