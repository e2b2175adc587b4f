/*
 * Builds a whole stage for the server's home location, loads the town station into it and drives
 * its street life by ticking the stage model's ticker by hand, always through onGl on the
 * renderer's GL thread. start() must run first, because it fills the renderer, stage and town
 * fields that every helper reads. setMoment changes the local time and weather and republishes the
 * moment so the street reacts, while countMen samples the street and dress refills it. The single
 * test chains density, benches, clothing, tapping and landscape switching in order, and most
 * sections clear the street before they begin.
 */
package app.landscape.street;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

import app.sound.SoundHost;
import app.sound.SoundPlayer;
import app.sprite.Renderer;
import app.sprite.ThreadStage;
import dragonBones.Armature;
import dragonBones.Bone;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import engine.display.Rectangle;
import rs.lib.time.Ticker;
import s.a.i0.time.DateUtils;
import village.landscape.VillageLandscapeTest;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.ui.FontStyleProvider;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeClassLoadTask;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.town.bench.ManBenchScript;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.NewMan;
import yo.lib.gl.town.man.Woman;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static village.landscape.VillageLandscapeTest.onGl;

/**
 * Town life: the station's street life for the stand-in server's home location, ticked:
 * the people follow the hour's density, go to the benches, dress for the weather.
 */
@RunWith(RobolectricTestRunner.class)
public class TownLifeTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Created in start(); every later onGl call runs on this renderer's GL thread.
     */
    private Renderer renderer;
    /**
     * Set inside start()'s GL block; tapCentre dispatches its touch events to it.
     */
    private ThreadStage stage;
    /**
     * The loaded station landscape. tick and setMoment read its stage model, so both fail before
     * start() has run.
     */
    private StationLandscape town;

    /**
     * The station (com.yowindow.town) loaded by its id on a stage for the home location (the
     * scene's location on the GL thread, with its weather; the stage with the app's font
     * styles), shown and playing.
     */
    private StreetLifeScene start() throws Exception {
        Host host = HostLoad.load(server.url);
        renderer = new Renderer(RuntimeEnvironment.getApplication());
        // The location is built on the GL thread, but it is selected and its weather loaded from
        // the test thread; waitFor then polls until current weather exists, before any stage is
        // built.
        Location location = onGl(renderer, () -> new Location(host.getModel().getLocationManager(), "scene"));
        location.select("#home");
        location.weather.loadWeather(false);
        HostLoad.waitFor(location.weather.current::have);
        YoStage yoStage = onGl(renderer, () -> {
            stage = new ThreadStage(renderer);
            stage.getCamera().setFontStyles(new FontStyleProvider(stage.getCamera()));
            YoStageModel model = new YoStageModel(new MomentModel(location, "scene"));
            // As the app's StageLoader does.
            model.soundManager = new SoundPlayer(new SoundHost(RuntimeEnvironment.getApplication(), "sound"));
            YoStage result = new YoStage(model);
            stage.addChild(result);
            result.setSize(800, 600);
            return result;
        });
        // A load error fails here, rather than showing up as a bad cast or a null landscape on the
        // next line.
        LandscapeClassLoadTask task = VillageLandscapeTest.load(renderer, yoStage, "com.yowindow.town");
        assertNull(task.getError());
        town = (StationLandscape) task.landscape;
        onGl(renderer, () -> {
            // Selection and play happen in one GL block, so the first later tick already drives a
            // playing landscape.
            yoStage.selectLandscape(town);
            town.setPlay(true);
            return null;
        });
        // The caller gets the new station's street life, and the town field keeps the landscape
        // for the helpers.
        return town.streetLife;
    }

    /**
     * Keeps only children that are Man instances, so other displays in the content container are
     * skipped; countMen calls it inside onGl.
     */
    private static ArrayList<Man> men(StreetLife life) {
        ArrayList<Man> result = new ArrayList<>();
        for (DisplayObject child : life.getContentContainer().getChildren()) {
            if (child instanceof Man) result.add((Man) child);
        }
        return result;
    }

    /**
     * The least, the most and the sum of the people on the street, counted every 10 s over a
     * period after a wait.
     */
    private int[] countMen(StreetLife life, long wait, long period) throws Exception {
        tick(wait);
        // The minimum starts at Integer.MAX_VALUE so the first sample replaces it, while the
        // maximum and the sum start at zero; samples 7, 9 and 8 give {7, 9, 24}.
        int[] result = {Integer.MAX_VALUE, 0, 0};
        // Takes one sample after each 10 s of ticks, so a 120000 ms period gives 12 samples, the
        // last one at the very end of the period.
        for (long t = 0; t < period; t += 10000) {
            tick(10000);
            int n = onGl(renderer, () -> men(life).size());
            result[0] = Math.min(result[0], n);
            result[1] = Math.max(result[1], n);
            result[2] += n;
        }
        return result;
    }

    private void tick(long ms) throws Exception {
        onGl(renderer, () -> {
            Ticker ticker = town.getStageModel().ticker;
            // Each call moves the ticker's clock 50 ms ahead of its own time, so 10000 ms is 200
            // ticks; street time moves only with these calls, never with the wall clock.
            for (long t = 0; t < ms; t += 50) ticker.tick(ticker.getTime() + 50);
            return null;
        });
    }

    /**
     * The moment at a local time, and the weather then.
     */
    private void setMoment(long localTime, float temperature, String precipitation, String clouds) throws Exception {
        MomentModel momentModel = town.getStageModel().momentModel;
        // The local time is set first, so the weather below is applied on top of the new moment.
        VillageLandscapeTest.setLocalTime(renderer, momentModel, localTime);
        onGl(renderer, () -> {
            MomentWeather weather = town.getStageModel().getWeather();
            weather.temperature.setValue(temperature);
            // Both the temperature and the feels-like reading get the same value, so code reading
            // either one sees it.
            weather.feelsLikeTemperature.safeValue = temperature;
            weather.sky.precipitation.mode = precipitation;
            weather.sky.clouds.setValue(clouds);
            // The moment's change is passed on again, now with this weather.
            momentModel.requestDelta().moment = true;
            momentModel.apply();
            return null;
        });
    }

    @Test
    public void peopleFollowTheDensityGoToBenchesAndDressForTheWeather() throws Exception {
        StreetLifeScene life = start();
        MenController men = life.getMenController();
        // Noon, fair, 18 degrees. The street is then cleared and saturated, so counting starts
        // from a full street and not from whatever start() left there.
        setMoment(DateUtils.createTime(2025, 6, 20, 12, 0, 0), 18, null, "fair");
        onGl(renderer, () -> {
            life.clear();
            men.saturate();
            return null;
        });
        // At noon the street holds about its full twelve; late in the evening, at a sixth of the
        // density, people leave and few come.
        int[] noon = countMen(life, 30000, 120000);
        // Across all noon samples the fewest must be at least 6 and the most at most 14.
        assertTrue("noon " + noon[0] + " to " + noon[1], noon[0] >= 6 && noon[1] <= 14);
        setMoment(DateUtils.createTime(2025, 6, 20, 23, 30, 0), 18, null, "fair");
        // People get 200 s to leave before 150 s of sampling (15 samples); a sum above zero shows
        // that someone still appears at night.
        int[] night = countMen(life, 200000, 150000);
        assertTrue("night " + night[0] + " to " + night[1], night[1] <= 4 && night[2] > 0);

        // The "e" event routes a man from the terminal's door to the second bench, where he sits
        // on the seat kept for him (the walk takes about 4 s, a sit at least 30 s); when both its
        // seats are taken, it shows a toast instead.
        StreetBenchPart bench = life.streetBenches.get(1);
        onGl(renderer, () -> {
            life.clear();
            town.getRootPart().specialEvent("e");
            return null;
        });
        // Either seat may be the one kept for him, so the man is taken from whichever seat holds
        // one.
        Man man = bench.getSeat(0).man != null ? bench.getSeat(0).man : bench.getSeat(1).man;
        assertNotNull(man);
        // Right after the event he is still on his route script; the 10 s of ticks below covers
        // the walk of about 4 s.
        assertTrue(man.getScript() instanceof ManRouteScript);
        tick(10000);
        assertTrue(String.valueOf(man.getScript()), man.getScript() instanceof ManBenchScript);
        assertSame(man, ((ManBenchScript) man.getScript()).getSeat().man);
        // A seated man stands at the bench's seatScreenY, within 0.01.
        assertEquals(bench.seatScreenY, man.getY(), 0.01);
        assertEquals("SitFront", man.getBody().getCurrentArmature().name);
        onGl(renderer, () -> {
            town.getRootPart().specialEvent("e");
            // With one seat taken, the first of these events fills the other seat and the second
            // finds none, which leads to the toast.
            town.getRootPart().specialEvent("e");
            return null;
        });
        // The main looper is idled before the latest toast text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bench.haveVacantSeat());
        assertEquals("Bench - no vacant seats", ShadowToast.getTextOfLatestToast());

        // In cold rain everyone holds an umbrella and the grown-ups wear coats; in warm sun no
        // one has an umbrella and no man a coat (some women do).
        setMoment(DateUtils.createTime(2025, 6, 20, 12, 0, 0), -10, "rain", "overcast");
        // Coats counted in the cold are kept to compare with the warm count at the end.
        int coldCoats = 0;
        for (Man m : dress(life)) {
            // The HandUmbrella bone is looked up on every person, and only its visibility is
            // checked.
            assertTrue(m.getBody().getCurrentArmature().findBone("HandUmbrella").isVisible());
            // Bikers ride in their leathers.
            assertTrue(hasCoat(m) || m.role == NewMan.BIKER);
            if (hasCoat(m)) coldCoats++;
        }
        setMoment(DateUtils.createTime(2025, 6, 20, 12, 0, 0), 28, null, "clear");
        int warmCoats = 0;
        for (Man m : dress(life)) {
            assertFalse(m.getBody().getCurrentArmature().findBone("HandUmbrella").isVisible());
            if (hasCoat(m)) {
                // Only a Woman may keep a coat in warm sun; any other kind fails with this
                // message.
                assertTrue("a man in a coat in warm sun", m instanceof Woman);
                warmCoats++;
            }
        }
        assertTrue(warmCoats < coldCoats);

        // Three taps on a man within ten seconds grow him to twice his size over a second.
        Man tapped = onGl(renderer, () -> {
            life.clear();
            Man result = life.getMenController().randomise(1);
            result.selectStreetLocation(life.getMenController().randomiseStreetLocation(null));
            return result;
        });
        // One short tick comes before the base scale is read; after the taps, 1500 ms of ticks
        // must bring the scale to twice this value.
        tick(100);
        float scale = onGl(renderer, tapped::getScale);
        for (int i = 0; i < 3; i++) {
            // getBig is checked before every tap, so it must stay false through the first two taps
            // and turn true only after the third.
            assertFalse(tapped.getBig());
            onGl(renderer, () -> tapCentre(tapped));
        }
        assertTrue(tapped.getBig());
        tick(1500);
        assertEquals(2 * scale, onGl(renderer, tapped::getScale), 0.01);

        // The village replaces the ticked station, then the station the village: the people of
        // the landscape before stop with it.
        dress(life);
        YoStage yoStage = town.getYoStage();
        for (String id : new String[] {"com.yowindow.village", "com.yowindow.town"}) {
            LandscapeClassLoadTask task = VillageLandscapeTest.load(renderer, yoStage, id);
            assertNull(task.getError());
            onGl(renderer, () -> {
                yoStage.selectLandscape(task.landscape);
                task.landscape.setPlay(true);
                return null;
            });
            // A second of ticks after each switch runs the newly playing landscape before the next
            // load.
            tick(1000);
        }
        // The loop ends on the town id, so the station is the landscape left on the stage.
        assertTrue(yoStage.getLandscape() instanceof StationLandscape);
    }

    private Object tapCentre(Man man) {
        Rectangle r = man.getHitRect();
        // Aims at the centre of the hit rectangle, turned from the man's local coordinates into
        // the global coordinates the stage's touch events use.
        Point2 p = man.localToGlobal(new Point2(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2));
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, form a single tap; both events share the
        // down time t.
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), t);
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), t + 50);
        return null;
    }

    /**
     * Twenty grown-ups put on the street in the weather.
     */
    private ArrayList<Man> dress(StreetLife life) throws Exception {
        return onGl(renderer, () -> {
            // The street is cleared first, so the returned list is exactly the twenty people on
            // it.
            life.clear();
            ArrayList<Man> result = new ArrayList<>();
            MenController men = life.getMenController();
            for (int i = 0; i < 20; i++) {
                Man man = men.randomise(1);
                man.selectStreetLocation(men.randomiseStreetLocation(null));
                result.add(man);
            }
            return result;
        });
    }

    private static boolean hasCoat(Man man) {
        Armature armature = man.getBody().getCurrentArmature();
        // NewMan keeps its coat under the Body bone and other kinds under CoatBody; a missing bone
        // fails the test instead of counting as no coat.
        Bone body = armature.findBone(man instanceof NewMan ? "Body" : "CoatBody");
        assertNotNull(body);
        // A coat is a child display named coat inside that bone's display container.
        return ((DisplayContainer) body.getDisplay()).getChildByName("coat") != null;
    }
}
