/*
 * Starts the whole program in one Robolectric run and prints what the main screen shows. The start
 * intent is built from two system properties. The server URL and the onboarding flag are written
 * to the preferences before MainActivity is set up. The run then waits for the MainFragment to be
 * ready and keeps its AppPageController in the app field. It waits again, checking on the GL
 * thread, until the weather and the temperature label are present. Finally it builds the whole
 * report in one onGl call. onGl depends on app, so it can run only after that field is set.
 */
package yo.host;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import app.ui.headerlocation.ForecastBox;
import yo.activity.AppPageController;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.host.settings.HostPreferences;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric the way Android does: the stand-in server, the Application
 * from the manifest (YoWindowApplication, which calls Host.create), MainActivity with the launch
 * intent, its MainFragment and App up to the HUD; then prints what the main screen shows: the
 * location, its weather, the landscape and the HUD's texts. Not a test (surefire's name patterns
 * leave it out); README.md gives the command. System properties: start.data, the intent's data
 * URI; start.extras, its string extras as key=value,key=value.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Set once the main fragment is ready; onGl posts its work to this controller's thread.
     */
    private AppPageController app;

    @Test
    public void start() throws Exception {
        // The launcher's intent, or a link's (VIEW) when data is given.
        String data = System.getProperty("start.data", "");
        // An empty start.data gives the launcher intent. Anything else becomes an ACTION_VIEW
        // intent with the parsed URI as data.
        Intent intent = data.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // For example, "a=1,b,u=x=y" gives a="1", b="" and u="x=y", since the split limit of 2
        // keeps later '=' signs in the value. The default "" splits to one empty key, which the
        // check below skips, as it does for a trailing comma.
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (!pair[0].isEmpty()) intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // Prints the intent in its intent: URI form so the run shows exactly what was launched.
        System.out.println("intent:    " + intent.toUri(Intent.URI_INTENT_SCHEME));
        System.out.println("server:    " + server.url);

        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        // The first start's location onboarding is taken as seen: the main screen comes at once.
        HostPreferences.setBoolean("pref_location_onboarding_seen", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment
                && ((MainFragment) activity.getCurrentFragment()).isAppReady());
        app = ((MainFragment) activity.getCurrentFragment()).getAppController();
        Location location = app.getModel().getLocation();
        // All three conditions must hold in one GL call: current weather, forecast, and a
        // non-empty temperature label. getScreen() is null-checked first, on the test thread.
        waitFor(() -> app.getScreen() != null && onGl(() -> location.weather.current.have() && location.weather.forecast.have()
                && !app.getScreen().getExpandable().getTemperatureIndicator().getLabel().getText().isEmpty()));
        ForecastBox screen = app.getScreen();
        // One GL call builds the whole report, so every text comes from the same moment of GL-side
        // state.
        System.out.println(onGl(() -> {
            StringBuilder days = new StringBuilder();
            // Each forecast day becomes its name, a space and its temperature, with two spaces
            // between days. The final trim drops the trailing spaces.
            for (ForecastPanel.DayCell cell : screen.getTopBar().getPanel().getCells()) {
                days.append(cell.nameText.getText()).append(' ').append(cell.temperatureText.getText()).append("  ");
            }
            return "location:  " + location.getInfo().formatTitle() + " (" + location.getResolvedId() + ")"
                    + "\nweather:   " + WeatherUtil.formatTemperature(location.weather.current.weather, false) + ", "
                    + WeatherUtil.formatDescription(location.weather.current.weather)
                    + "\nlandscape: " + app.getStageHolder().canvas.yoStage.getLandscape().info.getId()
                    + "\nhud:       " + screen.getSettings().getView().getNameText().getText()
                    + " | " + screen.getExpandable().getTemperatureIndicator().getLabel().getText()
                    + " | " + screen.getExpandable().getFolder().getFullView().getSkyText().getText()
                    + " | " + screen.getIndicator().getTimeIndicator().getTimeLabel().getTimeText().getText()
                    + "\nforecast:  " + days.toString().trim();
        }));
    }

    /**
     * Lets the main looper and the clock run until the condition holds, at most 15 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s without failing, and the run then goes on with whatever state
        // exists.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the call on the App's GL thread, where the scene, the HUD and the location live.
     */
    private <T> T onGl(Callable<T> call) {
        // Wraps any failure in IllegalStateException, so onGl can be used inside waitFor's
        // BooleanSupplier lambda.
        try {
            FutureTask<T> task = new FutureTask<>(call);
            app.getThreadController().postTask(task::run);
            HostLoad.waitFor(task::isDone);
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
