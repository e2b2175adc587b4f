/*
 * Starts MainActivity with a view link through MainScreen, then delivers further intents the way
 * Android does, checking the selected location and the moment after each. Location ids are read
 * from the LocationManager on the test thread, while moment and HUD values are read on the GL
 * thread through onGl. Selection and display updates are asynchronous, so the test waits on
 * conditions or advances the main looper in 100 ms steps. The steps depend on one another: later
 * time checks see the moment left by earlier intents, and the last intent is checked through the
 * activity it starts.
 */
package yo.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.RsSystemContext;
import app.ui.headerlocation.ForecastBox;
import rs.lib.time.Moment;
import s.a.i0.time.DateUtils;
import s.a.i0.time.TimeFormat;
import yo.host.Host;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherUtil;
import yo.valdero.activity.ValdeRoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.onGl;
import static yo.activity.MainScreen.waitFor;

/**
 * MainActivity started, then given new intents, opens the location and moment they name: a
 * weather link with location_id and a time, geoname JSON with a date, the locationId extra, a
 * rain notification about the home (so the home); a picture's file uri opens the photo editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityIntentInputTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void launchIntentsSelectTheLocationAndMoment() throws Exception {
        // The time extra is taken as local time and compared with DateUtils.parse of the same
        // text.
        Intent link = view("http://forecast.example/weather?location_id=3143244").putExtra("time", "2026-07-01T18:30");
        ActivityController<MainActivity> controller = MainScreen.build(server.url, link, true);
        MainFragment fragment = MainScreen.start(controller);
        AppPageController app = fragment.getAppController();
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        Moment moment = fragment.getAppController().getModel().getMomentModel().moment;
        // Ids are compared after resolveId, so an alias in the selection still matches the
        // canonical id.
        assertEquals("gn:3143244", manager.resolveId(manager.getSelectedId()));
        assertEquals(DateUtils.parse("2026-07-01T18:30"), (long) onGl(app, moment::getLocalTimeMs));

        newIntent(controller, view("{\"geoname_id\":\"2640729\"}").putExtra("date", "2026-07-02"));
        waitFor(() -> "gn:2640729".equals(manager.resolveId(manager.getSelectedId())));
        assertEquals("gn:2640729", manager.resolveId(manager.getSelectedId()));
        // The date is set in the moment's time zone, then the location (and so the zone) switches.
        assertEquals(DateUtils.dayNumber(DateUtils.parse("2026-07-02T12:00")), DateUtils.dayNumber(onGl(app, moment::getLocalTimeMs)));

        // Sydney is not in the collection yet: its info is downloaded, then it is selected.
        newIntent(controller, view("{\"geoname_id\":\"2147714\"}").putExtra("date", "2026-07-03"));
        waitFor(() -> "gn:2147714".equals(manager.resolveId(manager.getSelectedId())));
        assertEquals("gn:2147714", manager.resolveId(manager.getSelectedId()));
        assertEquals("Sydney", onGl(app, () -> app.getModel().getLocation().getInfo().getName()));

        newIntent(controller, new Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:3413829"));
        waitFor(() -> "gn:3413829".equals(manager.resolveId(manager.getSelectedId())));
        assertEquals("gn:3413829", manager.resolveId(manager.getSelectedId()));
        assertTrue("no time: live", onGl(app, moment::isLive));
        // The HUD shows the new location's name, temperature and sky.
        Location location = app.getModel().getLocation();
        // Waits for the current weather first, so that expectedHud is not built from weather that
        // has not loaded yet.
        waitFor(() -> onGlNow(app, location.weather.current::have));
        // Allows up to 20 steps of 100 ms of main-looper time, 2 seconds in all. If the HUD still
        // differs, the assertEquals below reports both lists.
        for (int i = 0; i < 20 && !onGl(app, () -> hud(app).equals(expectedHud(location))); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(onGl(app, () -> expectedHud(location)), onGl(app, () -> hud(app)));

        // A switch from Reykjavik to Tokyo, both live: the time indicator shows Tokyo's time at once.
        newIntent(controller, new Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:1850147"));
        waitFor(() -> "gn:1850147".equals(manager.resolveId(manager.getSelectedId())));
        // Same bounded wait as above. On failure, the assertion message is the shown time text.
        for (int i = 0; i < 20 && !onGl(app, () -> showsMomentTime(app, moment)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(onGl(app, () -> timeText(app)), onGl(app, () -> showsMomentTime(app, moment)));

        // The extra carries the resolved home id, yet the selection is expected to be the "#home"
        // alias.
        newIntent(controller, new Intent(Intent.ACTION_MAIN).addCategory("rain_notification").putExtra("locationId", manager.resolveHomeId()));
        waitFor(() -> "#home".equals(manager.getSelectedId()));
        assertEquals("#home", manager.getSelectedId());

        // The permission is granted before the file uri intent, and the editor launch is then read
        // from the started-activity record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        newIntent(controller, view("file:///sdcard/photo.jpg"));
        Intent editor = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ValdeRoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.parse("file:///sdcard/photo.jpg"), editor.getData());
    }

    /**
     * The HUD's location name, temperature and sky (the phone's header and inspector).
     */
    private static List<String> hud(AppPageController app) {
        ForecastBox screen = app.getScreen();
        return Arrays.asList(screen.getSettings().getView().getNameText().getText(), screen.getExpandable().getTemperatureIndicator().getLabel().getText(),
                screen.getExpandable().getFolder().getFullView().getSkyText().getText());
    }

    private static List<String> expectedHud(Location location) {
        return Arrays.asList(location.getInfo().getName(), WeatherUtil.formatTemperature(location.weather.current.weather, false),
                WeatherUtil.formatDescription(location.weather.current.weather));
    }

    private static String timeText(AppPageController app) {
        return app.getScreen().getIndicator().getTimeIndicator().getTimeLabel().getTimeText().getText();
    }

    /**
     * Whether the time indicator shows the moment's local time (set within the last minute).
     */
    private static boolean showsMomentTime(AppPageController app, Moment moment) {
        // Read on the GL thread, because the callers invoke this inside onGl.
        long local = moment.getLocalTimeMs();
        TimeFormat time = RsSystemContext.getInstance().getTimeProvider();
        // Also accepts the text for one minute earlier, because the moment can pass a minute
        // boundary after the label was drawn. For example, the label shows the minute before while
        // the moment is a fraction of a second into the next one.
        return timeText(app).equals(time.formatFull(local, false, true, false).trim()) || timeText(app).equals(time.formatFull(local - 60000, false, true, false).trim());
    }

    /**
     * Wraps checked exceptions so the call can be used inside a waitFor condition.
     */
    private static <T> T onGlNow(AppPageController app, Callable<T> call) {
        try {
            return onGl(app, call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Intent view(String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
    }

    /**
     * As Android delivers a new intent to the running activity: paused, the intent, resumed.
     */
    private static void newIntent(ActivityController<MainActivity> controller, Intent intent) {
        // pause, newIntent, resume is the order in which a running activity receives a new intent.
        // The idle then runs the work that delivery posted.
        controller.pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
