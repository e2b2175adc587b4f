package app.core2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import app.debug.TimeSyncController;
import rs.lib.time.Moment;
import s.a.i0.time.DateUtils;
import village.landscape.VillageLandscape;
import yo.activity.ActivityIntentInput;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The App as the main screen starts it (J2): the launch intent's input, requestPreload into the
 * screen's layout, started and resumed. The preload runs through the host load, the stage view's
 * GL thread and stage, the home location of the stand-in server and its landscape (the village);
 * then the ticked stage shows it and follows the moment.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private App app;

    static class MainScreenApp extends App {
        boolean contentReady;

        MainScreenApp(Context context) {
            super(context, "app");
        }

        @Override
        public void requestPermissions(String[] perms, PermissionCallback callback) {
            callback.onResult(new int[perms.length]);
        }

        @Override
        public void handleRequestCode(int requestCode) {
        }

        @Override
        public void checkPermissions(PermissionCallback callback) {
        }

        @Override
        protected void onContentReady() {
            contentReady = true;
        }
    }

    private App start(Intent intent) throws Exception {
        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        app = new MainScreenApp(activity);
        app.startupParams.parseIntent(intent);
        app.onCreate();
        app.requestPreload(layout);
        app.onStart();
        app.resume();
        HostLoad.waitFor(app::isContentStarted);
        assertTrue("content started", app.isContentStarted());
        return app;
    }

    @After
    public void dispose() {
        if (app != null) app.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadShowsTheLocationWithTheVillageAndFollowsMomentAndSelection() throws Exception {
        // A link's location that the host does not know yet: its info downloads within the preload.
        App app = start(new Intent(Intent.ACTION_MAIN).putExtra("locationId", "3143244"));
        assertNull(app.startupError);
        assertTrue(((MainScreenApp) app).contentReady);
        assertTrue(onGl(() -> app.getModel().getLocation().getResolvedId()).endsWith("3143244"));
        assertTrue(app.getStageHolder().waitScreen.getProgressPage().getText().startsWith("Oslo"));
        YoStage yoStage = app.getStageHolder().canvas.yoStage;
        Landscape landscape = onGl(yoStage::getLandscape);
        assertTrue(landscape instanceof VillageLandscape);
        assertEquals("com.yowindow.village", landscape.info.getId());
        assertSame(yoStage, landscape.getYoStage());

        // The stage is ticked: the stage model's ticker is the renderer's, and it moves on.
        assertSame(app.getStageHolder().getRenderer().getTicker(), yoStage.getStageModel().ticker);
        long time = yoStage.getStageModel().ticker.getTime();
        passTime(() -> yoStage.getStageModel().ticker.getTime() > time);
        assertTrue(yoStage.getStageModel().ticker.getTime() > time);
        passTime(() -> !app.getStageHolder().waitScreen.isVisible());
        assertFalse("wait screen faded out", app.getStageHolder().waitScreen.isVisible());

        // The scene follows the moment: midnight is dark, noon light.
        assertTrue(onGl(() -> setLocalTime(app, DateUtils.createTime(2025, 7, 10, 0, 0, 0))));
        assertTrue(yoStage.getStageModel().light.isDarkForHuman());
        assertTrue(onGl(() -> setLocalTime(app, DateUtils.createTime(2025, 7, 10, 12, 0, 0))));
        assertFalse(yoStage.getStageModel().light.isDarkForHuman());

        // J9 the time scrubbing: a jump of hours animates to its target; back to now goes live.
        TimeSyncController sync = app.getTimeSyncController();
        Moment moment = app.getModel().getMomentModel().moment;
        long target = onGl(() -> {
            long result = DateUtils.getLocalTime(moment.getTimeZone()) + 5 * 3600000L;
            sync.animateTo(result);
            return result;
        });
        passTime(() -> Math.abs(onGlNow(moment::getLocalTimeMs) - target) < 1000);
        assertEquals(target, (long) onGl(moment::getLocalTimeMs), 1000);
        assertFalse(onGl(moment::isLive));
        onGl(() -> {
            sync.returnToNow();
            return null;
        });
        passTime(() -> onGlNow(moment::isLive));
        assertTrue(onGl(moment::isLive));

        // The location chosen in the search (the location manager's selection) moves the scene.
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        locationManager.selectLocation("#home", true);
        locationManager.apply();
        app.syncLocation(false);
        String homeId = locationManager.resolveId("#home");
        passTime(() -> homeId.equals(onGlNow(() -> app.getModel().getLocation().getResolvedId())));
        assertEquals(homeId, onGl(() -> app.getModel().getLocation().getResolvedId()));
        assertEquals("com.yowindow.village", onGl(yoStage::getLandscape).info.getId());
    }

    private static boolean setLocalTime(App app, long localTime) {
        MomentModel momentModel = app.getModel().getMomentModel();
        momentModel.moment.setLocalTimeMs(localTime);
        momentModel.requestDelta().moment = true;
        momentModel.apply();
        return true;
    }

    /**
     * Lets the clock run (the frames come every 16 ms) until the condition holds, at most 5 s.
     */
    private static void passTime(BooleanSupplier condition) throws InterruptedException {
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
     * Runs the call on the App's GL thread, where the scene and the App's location live.
     */
    private <T> T onGl(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        app.getThreadController().postTask(task::run);
        HostLoad.waitFor(task::isDone);
        return task.get();
    }
}
