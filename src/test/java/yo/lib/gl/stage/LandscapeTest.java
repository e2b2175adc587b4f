/*
 * Builds a YoStage by hand, without TestApp: the host comes from StandInServer, and the home
 * location with its weather feeds a MomentModel and a YoStageModel. A Renderer-backed ThreadStage
 * holds that YoStage. RiverLandscape is a minimal Landscape with one land part holding one static
 * part. It is used to check how parts attach, the part's depth and how its colour transform
 * follows time changes pushed through setLocalTime. A second test checks that a class load task
 * for an id with no landscape class reports an error.
 */
package yo.lib.gl.stage;

import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sprite.Renderer;
import app.sprite.ThreadStage;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import s.a.i0.time.DateUtils;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeClassLoadTask;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landscape scene on a YoStage for the home location of the stand-in server (Oxford, winter
 * from 15 December): the parts attach under the land at their distances, and follow the stage
 * model's light and season.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * doInit builds the view: 2 pixels per metre, one land part named "land", and inside it a
     * "river" part at distance 500 that is marked to snow in winter.
     */
    public static class RiverLandscape extends Landscape {
        StaticObjectPart river;

        @Override
        protected void doInit() {
            LandscapeView view = new LandscapeView(this);
            // This factor scales distance into pseudoZ, so the river at 500 ends up at 500 * 2 =
            // 1000, as asserted below.
            view.setPixelsPerMeter(2);
            setView(view);
            LandPart land = new LandPart("land");
            view.addLandPart(land);
            river = new StaticObjectPart("river", 500f);
            river.snowInWinter = true;
            land.add(river);
        }
    }

    @Test
    public void partsAttachAndFollowLightAndSeason() throws Exception {
        Host host = HostLoad.load(server.url);
        Location home = HostLoad.homeWithWeather(host);
        MomentModel momentModel = new MomentModel(home, "scene");
        YoStageModel stageModel = new YoStageModel(momentModel);
        Renderer renderer = new Renderer(RuntimeEnvironment.getApplication());
        ThreadStage stage = new ThreadStage(renderer);
        YoStage yoStage = new YoStage(stageModel);
        stage.addChild(yoStage);
        yoStage.setSize(800, 600);
        RiverLandscape landscape = new RiverLandscape();
        landscape.init(yoStage);
        yoStage.selectLandscape(landscape);
        // Runs the work that selectLandscape posted to the main looper, so that the parts are
        // attached before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // The landscape takes the stage's width of 800.
        assertEquals(800, landscape.getWidth(), 0);
        DisplayContainer land = (DisplayContainer) landscape.getChildByName("land");
        DisplayObject river = land.getChildByName("river");
        // The part's dob is the very display object that was attached under "land" by its name.
        assertSame(river, landscape.river.dob);
        assertEquals(1000, river.pseudoZ, 0);
        // Once selected, the stage model runs on the renderer's ticker.
        assertSame(renderer.getTicker(), stageModel.ticker);

        // Winter noon: the stage model's day reports winter and the light is bright enough for a
        // human.
        setLocalTime(momentModel, DateUtils.createTime(2025, 1, 10, 12, 0, 0));
        assertEquals("winter", stageModel.day.getSeasonId());
        assertFalse(stageModel.light.isDarkForHuman());
        // Entry 0 of the river's colour transform at noon is kept as the baseline for the night
        // comparison.
        float noon = river.getColorTransform()[0];

        setLocalTime(momentModel, DateUtils.createTime(2025, 1, 10, 0, 0, 0));
        assertTrue(stageModel.light.isDarkForHuman());
        assertTrue("darker at night", river.getColorTransform()[0] < noon);

        setLocalTime(momentModel, DateUtils.createTime(2025, 7, 10, 12, 0, 0));
        assertEquals("summer", stageModel.day.getSeasonId());
        // Disposing the YoStage also disposes the landscape it has selected.
        yoStage.dispose();
        assertTrue(landscape.isDisposed());
        renderer.dispose();
    }

    @Test
    public void idWithoutLandscapeClassFailsTheLoad() throws Exception {
        // A YoStage with a null model is enough here, because the load fails at the class lookup
        // for the id.
        LandscapeClassLoadTask task = new LandscapeClassLoadTask(new YoStage(null), "com.yowindow.unknown");
        task.start();
        // The error is read right after start with no waiting, so this failure is reported within
        // start itself.
        assertNotNull(task.getError());
    }

    /**
     * The delta flag marks the moment as changed, and apply spreads the change; the stage model's
     * day and light reflect the new time only after apply, as each assertion that follows a call
     * shows.
     */
    private static void setLocalTime(MomentModel momentModel, long localTime) {
        momentModel.moment.setLocalTimeMs(localTime);
        momentModel.requestDelta().moment = true;
        momentModel.apply();
    }
}
