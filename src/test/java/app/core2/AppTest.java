package app.core2;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.debug.TimeSyncController;
import rs.lib.time.Moment;
import s.a.i0.time.DateUtils;
import village.landscape.VillageLandscape;
import yo.host.Host;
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
 * The App as the main screen starts it: the launch intent's input, requestPreload into the
 * screen's layout, started and resumed. The preload runs through the host load, the stage view's
 * GL thread and stage, the home location of the stand-in server and its landscape (the village);
 * then the ticked stage shows it and follows the moment.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private TestApp app;

    private TestApp start(Intent intent) throws Exception {
        app = TestApp.start(server.url, intent);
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
        TestApp app = start(new Intent(Intent.ACTION_MAIN).putExtra("locationId", "3143244"));
        assertNull(app.startupError);
        assertTrue(app.contentReady);
        assertTrue(app.onGl(() -> app.getModel().getLocation().getResolvedId()).endsWith("3143244"));
        assertTrue(app.getStageHolder().waitScreen.getProgressPage().getText().startsWith("Oslo"));
        YoStage yoStage = app.getStageHolder().canvas.yoStage;
        Landscape landscape = app.onGl(yoStage::getLandscape);
        assertTrue(landscape instanceof VillageLandscape);
        assertEquals("com.yowindow.village", landscape.info.getId());
        assertSame(yoStage, landscape.getYoStage());

        // The stage is ticked: the stage model's ticker is the renderer's, and it moves on.
        assertSame(app.getStageHolder().getRenderer().getTicker(), yoStage.getStageModel().ticker);
        long time = yoStage.getStageModel().ticker.getTime();
        TestApp.passTime(() -> yoStage.getStageModel().ticker.getTime() > time, 50);
        assertTrue(yoStage.getStageModel().ticker.getTime() > time);
        TestApp.passTime(() -> !app.getStageHolder().waitScreen.isVisible(), 50);
        assertFalse("wait screen faded out", app.getStageHolder().waitScreen.isVisible());

        // The scene follows the moment: midnight is dark, noon light.
        assertTrue(app.onGl(() -> setLocalTime(app, DateUtils.createTime(2025, 7, 10, 0, 0, 0))));
        assertTrue(yoStage.getStageModel().light.isDarkForHuman());
        assertTrue(app.onGl(() -> setLocalTime(app, DateUtils.createTime(2025, 7, 10, 12, 0, 0))));
        assertFalse(yoStage.getStageModel().light.isDarkForHuman());

        // The time scrubbing: a jump of hours animates to its target; back to now goes live.
        TimeSyncController sync = app.getTimeSyncController();
        Moment moment = app.getModel().getMomentModel().moment;
        long target = app.onGl(() -> {
            long result = DateUtils.getLocalTime(moment.getTimeZone()) + 5 * 3600000L;
            sync.animateTo(result);
            return result;
        });
        TestApp.passTime(() -> Math.abs(app.onGlNow(moment::getLocalTimeMs) - target) < 1000, 50);
        assertEquals(target, (long) app.onGl(moment::getLocalTimeMs), 1000);
        assertFalse(app.onGl(moment::isLive));
        boolean[] goingLiveSeen = {false};
        app.onGl(() -> {
            sync.onChange.add(e -> goingLiveSeen[0] |= sync.isGoingLive());
            sync.returnToNow();
            return null;
        });
        assertTrue("listeners see the return to live", goingLiveSeen[0]);
        TestApp.passTime(() -> app.onGlNow(moment::isLive), 50);
        assertTrue(app.onGl(moment::isLive));

        // The location chosen in the search (the location manager's selection) moves the scene.
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        locationManager.selectLocation("#home", true);
        locationManager.apply();
        app.syncLocation(false);
        String homeId = locationManager.resolveId("#home");
        TestApp.passTime(() -> homeId.equals(app.onGlNow(() -> app.getModel().getLocation().getResolvedId())), 50);
        assertEquals(homeId, app.onGl(() -> app.getModel().getLocation().getResolvedId()));
        assertEquals("com.yowindow.village", app.onGl(yoStage::getLandscape).info.getId());
    }

    private static boolean setLocalTime(App app, long localTime) {
        MomentModel momentModel = app.getModel().getMomentModel();
        momentModel.moment.setLocalTimeMs(localTime);
        momentModel.requestDelta().moment = true;
        momentModel.apply();
        return true;
    }
}
