/*
 * Starts the whole test app for one location, has the scenario controller run the next scenario,
 * and follows the stage's season, landscape, clock, light and current weather as time passes.
 * Every stage read goes through onGl or onGlNow, and TestApp.passTime lets time pass until its
 * condition holds. The After method resets the global state the scenario touches: the debug GMT
 * offset, skipSetup and the app itself.
 */
package app.scenario;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core2.TestApp;
import app.i18n.LocaleManager;
import rs.lib.time.Moment;
import s.a.i0.time.DateUtils;
import support.lib.unit.UnitManager;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The promo scenario on the App's stage (the stand-in server's home, Oxford): the village in
 * summer at 04:00 of the promo's day, in UK English with metric units and the promo's weather,
 * then the day runs on to the evening.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoScenarioTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private TestApp app;

    @After
    public void dispose() {
        DateUtils.setDebugGmt(0);
        ScenarioBase.skipSetup = true;
        if (app != null) app.dispose();
        // Idling the main looper runs the tasks still queued on it before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promoShowsTheVillageInSummerFromMorningToEvening() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("locationId", "2640729");
        app = TestApp.start(server.url, intent);
        YoStage yoStage = app.getStageHolder().canvas.yoStage;
        Moment moment = app.getModel().getMomentModel().moment;

        // The promo's own setup: its landscape and season.
        ScenarioBase.skipSetup = false;
        // skipSetup is cleared just before the controller is built on the GL thread; locale and
        // units are checked right after it is built.
        ScenarioController controller = app.onGl(() -> new ScenarioController(app));
        assertEquals("en_uk", LocaleManager.getLocale());
        assertEquals("metric", UnitManager.getInstance().getUnitSystem().id);
        app.onGl(() -> {
            controller.runNextScenario();
            return null;
        });
        // The season changes only after the scenario applies, so time is passed until it reads
        // summer, and the assert below fails if it never does.
        TestApp.passTime(() -> "summer".equals(app.onGlNow(() -> yoStage.getStageModel().day.getSeasonId())), 50);
        assertEquals("summer", app.onGl(() -> yoStage.getStageModel().day.getSeasonId()));
        assertEquals("com.yowindow.village", app.onGl(yoStage::getLandscape).info.getId());
        assertEquals(4, (int) app.onGl(() -> DateUtils.getHours(moment.getLocalTimeMs())));
        // The local hour must be four, and the light dark for people at that hour.
        assertTrue("dark at four", app.onGl(() -> yoStage.getStageModel().light.isDarkForHuman()));
        // The promo's weather (src/main/assets/weather), observed at the debug clock's time.
        TestApp.passTime(() -> app.onGlNow(() -> app.getModel().getLocation().weather.current.weather.temperature.getValue()) == 12.9f, 50);
        // The poll compares the float exactly, while this assert allows 0.01.
        assertEquals(12.9f, app.onGl(() -> app.getModel().getLocation().weather.current.weather.temperature.getValue()), 0.01f);

        // The day runs on to the evening.
        TestApp.passTime(() -> app.onGlNow(() -> DateUtils.getHours(moment.getLocalTimeMs())) >= 18, 200);
        // The hour must be exactly 18 when the wait stops, so time must not jump past it in one
        // step.
        assertEquals(18, (int) app.onGl(() -> DateUtils.getHours(moment.getLocalTimeMs())));
        assertFalse("light at six in the evening", app.onGl(() -> yoStage.getStageModel().light.isDarkForHuman()));
    }
}
