/*
 * Runs one long test on a real MainActivity started from a launcher intent, going through the HUD,
 * the time bar, the menu and back handling in turn, since each step relies on the state the one
 * before it left. Most checks read App objects on the GL thread: onGl posts a FutureTask to the
 * App's thread controller and waits for it. passTime moves the main looper's clock until labels
 * and cells that update over frames catch up. clickMenu opens the wallpaper controller's popup and
 * fires its listener directly.
 */
package yo.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.landscape.street.StationLandscape;
import app.sprite.ThreadStage;
import app.ui.headerlocation.ForecastBox;
import engine.display.DisplayObject;
import engine.display.Point2;
import rs.lib.time.Moment;
import s.a.i0.time.DateUtils;
import village.landscape.VillageLandscape;
import yo.app.R;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.options.SettingsActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.radar.RadarActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as Android starts it: MainActivity from the launcher's intent puts
 * MainFragment at its root; its App preloads the host, the stage, the home location of the
 * stand-in server and the village; the HUD shows the location's name, temperature and sky, the
 * forecast days and the time bar, whose move moves the App's moment; the menu opens the radar and
 * the settings by intents, the landscape organizer (inline, its pick shows on the stage) and the
 * location search panel; back closes the search, then the organizer, then leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Set once the fragment is found; onGl and onGlNow go through its thread controller, so they
     * work only after that.
     */
    private AppPageController app;

    @Test
    public void launcherStartShowsTheWeatherOnTheHudAndTheMenuOpensTheScreens() throws Exception {
        // Written before the activity is built, so the host takes the rule's URL.
        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        // The location onboarding has its own test: this start goes straight to the main screen.
        HostPreferences.setBoolean("pref_location_onboarding_seen", true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        // The root fragment comes once the host has loaded (BaseActivity runs doCreate then).
        HostLoad.waitFor(() -> activity.getCurrentFragment() != null);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        app = fragment.getAppController();
        // Waits until the App is ready; the assertion then fails the test here if it never got
        // there.
        HostLoad.waitFor(fragment::isAppReady);
        assertTrue("app ready", fragment.isAppReady());
        assertNull(app.startupError);
        YoStage yoStage = app.getStageHolder().canvas.yoStage;
        assertTrue(onGl(yoStage::getLandscape) instanceof VillageLandscape);

        // The HUD over the scene: the home (the stand-in server places the IP at London), its
        // temperature and sky, the forecast days.
        Location location = app.getModel().getLocation();
        // Waits until the HUD exists and both current weather and forecast have data; onGlNow is
        // used because this lambda cannot throw checked exceptions.
        HostLoad.waitFor(() -> app.getScreen() != null && onGlNow(() -> location.weather.current.have() && location.weather.forecast.have()));
        ForecastBox screen = app.getScreen();
        assertEquals("London", onGl(() -> location.getInfo().getName()));
        // The name label updates over frames, so time passes until it matches before the
        // assertion.
        passTime(() -> "London".equals(onGlNow(() -> screen.getSettings().getView().getNameText().getText())));
        assertEquals("London", onGl(() -> screen.getSettings().getView().getNameText().getText()));
        // The expected text is formatted from the same weather object the HUD shows, so the check
        // does not depend on the server's numbers.
        String degrees = onGl(() -> WeatherUtil.formatTemperature(location.weather.current.weather, false));
        passTime(() -> degrees.equals(onGlNow(() -> screen.getExpandable().getTemperatureIndicator().getLabel().getText())));
        assertEquals(degrees, onGl(() -> screen.getExpandable().getTemperatureIndicator().getLabel().getText()));
        String sky = onGl(() -> WeatherUtil.formatDescription(location.weather.current.weather));
        assertEquals(sky, onGl(() -> screen.getExpandable().getFolder().getFullView().getSkyText().getText()));
        int days = onGl(location.weather.forecast::findForecastDayCount);
        // More than one day makes the comparison with the panel's cell count meaningful.
        assertTrue(days > 1);
        passTime(() -> days == onGlNow(() -> screen.getTopBar().getPanel().getCells().size()));
        assertEquals(days, (int) onGl(() -> screen.getTopBar().getPanel().getCells().size()));

        // A tap on the time bar five and a half hours on moves the App's moment there.
        TimeBar timeBar = screen.getTimeBarController().getTimeBar();
        Moment moment = app.getModel().getMomentModel().moment;
        long target = onGl(() -> {
            // 11 half hours: 11 × 1,800,000 ms = 19,800,000 ms, five and a half hours after the
            // bar's start. The tap runs on the GL thread, where the bar's layout lives.
            long time = timeBar.getStartTime() + 11 * 1800000L;
            tap((ThreadStage) app.getStageHolder().getStage(), timeBar, timeBar.xOfLocalTime(time), timeBar.getHeight() / 2);
            return time;
        });
        assertFalse(onGl(moment::isLive));
        // Only the hour is compared, so a tap that lands a few minutes off the target still
        // passes.
        assertEquals(DateUtils.getHours(target), DateUtils.getHours(onGl(moment::getLocalTimeMs)));

        // The menu: the radar and the settings open by intents.
        ShadowActivity shadow = shadowOf(activity);
        clickMenu(fragment, R.id.menu_radar);
        Intent radar = shadow.getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // The radar gets the server URL plus "/radar/" as its base, and the location's main
        // resolved id.
        assertEquals(server.url + "/radar/", radar.getStringExtra("extra_base_url"));
        assertEquals(location.getMainResolvedId(), radar.getStringExtra("extra_resolved_location_id"));
        clickMenu(fragment, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The landscape organizer opens inline; the town picked there shows on the stage.
        clickMenu(fragment, R.id.menu_landscape);
        LandscapeOrganizerFragment organizer = (LandscapeOrganizerFragment) fragment.getChildFragmentManager()
                .findFragmentById(R.id.landscape_organizer_container);
        assertTrue(organizer.isVisible());
        RecyclerView categories = organizer.getView().findViewById(R.id.categories_list);
        // Waits until the first category's inner list has at least three children, because index 2
        // is used next.
        HostLoad.waitFor(() -> categories.getChildCount() > 0 && ((RecyclerView) categories.getChildAt(0).findViewById(R.id.list)).getChildCount() > 2);
        View town = ((RecyclerView) categories.getChildAt(0).findViewById(R.id.list)).getChildAt(2);
        assertEquals("Town", ((TextView) town.findViewById(R.id.text)).getText().toString());
        town.performClick();
        // The pick loads a StationLandscape on the stage; its id is checked next, and the
        // organizer closes.
        passTime(() -> onGlNow(yoStage::getLandscape) instanceof StationLandscape);
        assertEquals("com.yowindow.town", onGl(yoStage::getLandscape).info.getId());
        assertFalse(organizer.isVisible());

        // Back closes the location search over the organizer, then the organizer, then leaves.
        clickMenu(fragment, R.id.menu_landscape);
        clickMenu(fragment, R.id.menu_location);
        ViewGroup search = activity.findViewById(R.id.search_container);
        assertEquals(1, search.getChildCount());
        // True means the fragment handled back itself instead of passing it to the activity.
        assertTrue("back closes the search panel", fragment.handleBackPressed());
        passTime(() -> search.getChildCount() == 0);
        assertEquals(0, search.getChildCount());
        assertTrue(organizer.isVisible());
        assertTrue("back closes the organizer", fragment.handleBackPressed());
        assertFalse(organizer.isVisible());
        // With nothing left open, back reaches the activity, which finishes.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The lifecycle is run down, and the App field is cleared once the activity is gone.
        controller.pause().stop().destroy();
        app = null;
    }

    private static void tap(ThreadStage stage, DisplayObject target, float localX, float localY) {
        // The tap point is converted from the target's local coordinates to stage coordinates;
        // down and up then go to the same point, 50 ms apart.
        Point2 p = target.localToGlobal(new Point2(localX, localY));
        long t = System.currentTimeMillis();
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), t);
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), t + 50);
    }

    private static void clickMenu(MainFragment fragment, int itemId) {
        fragment.getWallpaperController().open();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("menu shown", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the clock run (the frames come every 16 ms) until the condition holds, at most 5 s.
     */
    private static void passTime(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 50 rounds of 100 ms of looper time; the 20 ms real sleep lets the GL thread run
        // between rounds. It returns quietly when the condition never holds, so callers assert
        // afterwards.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private <T> T onGlNow(Callable<T> call) {
        try {
            // For lambdas that cannot throw checked exceptions; any failure is wrapped in
            // IllegalStateException.
            return onGl(call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the call on the App's GL thread, where the scene, the HUD and the location live.
     */
    private <T> T onGl(Callable<T> call) throws Exception {
        // The FutureTask keeps the result or the exception; task.get returns it on this thread,
        // and an exception from the call comes back as an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        app.getThreadController().postTask(task::run);
        HostLoad.waitFor(task::isDone);
        return task.get();
    }
}
