package yo.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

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

import app.ui.headerlocation.ForecastBox;
import village.landscape.VillageLandscape;
import yo.app.R;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.options.SettingsActivity;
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
 * J2 the main screen as Android starts it: MainActivity from the launcher's intent puts
 * MainFragment at its root; its App preloads the host, the stage, the home location of the
 * stand-in server and the village; the HUD shows the location's name and temperature; the menu
 * opens the radar and the settings (by intents), the landscape organizer and the location search
 * panel (inline); back closes those, and back on the bare screen leaves the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private AppPageController app;

    @Test
    public void launcherStartShowsTheSceneAndHudAndTheMenuOpensTheScreens() throws Exception {
        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        // The location onboarding (J3) has its own test: this start goes straight to the main screen.
        HostPreferences.setBoolean("pref_location_onboarding_seen", true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        // The root fragment comes once the host has loaded (BaseActivity runs doCreate then).
        HostLoad.waitFor(() -> activity.getCurrentFragment() != null);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();

        app = fragment.getAppController();
        HostLoad.waitFor(app::isContentStarted);
        assertTrue("content started", app.isContentStarted());
        assertNull(app.startupError);
        Location location = app.getModel().getLocation();
        assertTrue(onGl(() -> app.getStageHolder().canvas.yoStage.getLandscape()) instanceof VillageLandscape);

        // The HUD over the scene: the location's name and its current temperature.
        HostLoad.waitFor(() -> app.getScreen() != null && onGlNow(() -> location.weather.current.have()));
        ForecastBox screen = app.getScreen();
        assertNotNull(screen);
        String name = onGl(() -> location.getInfo().getName());
        passTime(() -> name.equals(onGlNow(() -> screen.getSettings().getView().getNameText().getText())));
        assertEquals(name, onGl(() -> screen.getSettings().getView().getNameText().getText()));
        String degrees = onGl(() -> WeatherUtil.formatTemperature(location.weather.current.weather, false));
        passTime(() -> degrees.equals(onGlNow(() -> screen.getExpandable().getTemperatureIndicator().getLabel().getText())));
        assertEquals(degrees, onGl(() -> screen.getExpandable().getTemperatureIndicator().getLabel().getText()));

        // The menu: the radar and the settings open by intents.
        ShadowActivity shadow = shadowOf(activity);
        clickMenu(fragment, R.id.menu_radar);
        assertEquals(RadarActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        clickMenu(fragment, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The landscape organizer opens inline, in the screen's organizer container; back closes it.
        clickMenu(fragment, R.id.menu_landscape);
        Fragment organizer = fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
        assertTrue(organizer instanceof LandscapeOrganizerFragment);
        assertTrue(organizer.isVisible());
        assertTrue("back closes the organizer", fragment.handleBackPressed());
        assertFalse(organizer.isVisible());

        // The location search opens as the screen's panel; back closes it, then leaves.
        clickMenu(fragment, R.id.menu_location);
        passTime(() -> false);
        assertTrue("back closes the search panel", fragment.handleBackPressed());
        passTime(() -> false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        app = null;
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
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private <T> T onGlNow(Callable<T> call) {
        try {
            return onGl(call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the call on the App's GL thread, where the scene, the HUD and the location live.
     */
    private <T> T onGl(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        app.getThreadController().postTask(task::run);
        HostLoad.waitFor(task::isDone);
        return task.get();
    }
}
