package app.scenario;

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

import app.core2.App;
import app.core2.PermissionCallback;
import app.i18n.LocaleManager;
import rs.lib.time.Moment;
import s.a.i0.time.DateUtils;
import support.lib.unit.UnitManager;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9 the promo scenario on the App's stage (the stand-in server's home, Oxford): the village in
 * summer at 04:00 of the promo's day, in UK English with metric units and the promo's weather,
 * then the day runs on to the evening.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoScenarioTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private App app;

    static class ScreenApp extends App {
        ScreenApp(Context context) {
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
        }
    }

    @After
    public void dispose() {
        DateUtils.setDebugGmt(0);
        ScenarioBase.skipSetup = true;
        if (app != null) app.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promoShowsTheVillageInSummerFromMorningToEvening() throws Exception {
        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("locationId", "2640729");
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        app = new ScreenApp(activity);
        app.startupParams.parseIntent(intent);
        app.onCreate();
        app.requestPreload(layout);
        app.onStart();
        app.resume();
        HostLoad.waitFor(app::isContentStarted);
        YoStage yoStage = app.getStageHolder().canvas.yoStage;
        Moment moment = app.getModel().getMomentModel().moment;

        // The promo's own setup: its landscape and season.
        ScenarioBase.skipSetup = false;
        ScenarioController controller = onGl(() -> new ScenarioController(app));
        assertEquals("en_uk", LocaleManager.getLocale());
        assertEquals("metric", UnitManager.getInstance().getUnitSystem().id);
        onGl(() -> {
            controller.runNextScenario();
            return null;
        });
        passTime(() -> "summer".equals(onGlNow(() -> yoStage.getStageModel().day.getSeasonId())), 50);
        assertEquals("summer", onGl(() -> yoStage.getStageModel().day.getSeasonId()));
        assertEquals("com.yowindow.village", onGl(yoStage::getLandscape).info.getId());
        assertEquals(4, (int) onGl(() -> DateUtils.getHours(moment.getLocalTimeMs())));
        assertTrue("dark at four", onGl(() -> yoStage.getStageModel().light.isDarkForHuman()));
        // The promo's weather (src/main/assets/weather), observed at the debug clock's time.
        passTime(() -> onGlNow(() -> app.getModel().getLocation().weather.current.weather.temperature.getValue()) == 12.9f, 50);
        assertEquals(12.9f, onGl(() -> app.getModel().getLocation().weather.current.weather.temperature.getValue()), 0.01f);

        // The day runs on to the evening.
        passTime(() -> onGlNow(() -> DateUtils.getHours(moment.getLocalTimeMs())) >= 18, 200);
        assertEquals(18, (int) onGl(() -> DateUtils.getHours(moment.getLocalTimeMs())));
        assertFalse("light at six in the evening", onGl(() -> yoStage.getStageModel().light.isDarkForHuman()));
    }

    /**
     * Lets the clock run (the frames come every 16 ms) until the condition holds, at most
     * steps tenths of a second.
     */
    private static void passTime(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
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
