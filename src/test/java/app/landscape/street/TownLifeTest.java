package app.landscape.street;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.core.Range;
import app.core.SignalCorrection;
import app.sprite.Renderer;
import dragonBones.Armature;
import dragonBones.Bone;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.time.Ticker;
import s.a.i0.time.DateUtils;
import task.Task2;
import village.landscape.VillageLandscapeTest;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.ManBenchScript;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.NewMan;
import yo.lib.gl.town.man.Woman;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.waitarea.WaitArea;
import yo.lib.model.StandInServer;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static village.landscape.VillageLandscapeTest.onGl;

/**
 * J37 (town life): the street's people on a small town (a house with its door, a street with a
 * bench and a wait area) for the stand-in server's home location, ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class TownLifeTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * The station street's map and places, as StreetLifeScene sets them.
     */
    public static class SmallStreetLife extends StreetLife {
        private final ArchHouse house;
        private ClassicTownActorsPreloadTask preload;

        SmallStreetLife(ArchHouse house) {
            super("streetLife");
            this.house = house;
        }

        @Override
        protected Task2 doCreatePreloadTask() {
            preload = new ClassicTownActorsPreloadTask(getYostage());
            return preload;
        }

        @Override
        protected void doStart() {
            myActorsSpriteTree = preload.getSpriteTree();
            myArmatureFactoryCollection = preload.getArmatureFactoryCollection();
            Street street = new Street(0f, 1200f, 780f, 790f);
            Road[] map = {street};
            roads = java.util.Arrays.asList(map);
            initMap(map, new Intersection[0]);
            float s = getVectorScale();
            projector = new SignalCorrection();
            projector.calibrate(1163 * s, 790 * s, 1172 * s, 778 * s);
            projector.setActive(false);
            identityVolumeZ = street.z2;
            StreetBenchPart bench = new StreetBenchPart(this, street, "bench1", 170f, 2);
            bench.z = 791 * s;
            bench.setPseudoZ(bench.z);
            bench.seatScreenY = 1150 * s;
            bench.screenXRange = new Range(320 * s, 340 * s);
            add(bench);
            addBench(bench);
            waitAreas.add(new WaitArea(this, street, 400 * s, street.z1, 500 * s, street.z2));
            StreetDoorLocation door = new StreetDoorLocation(this, house.getDoor(), "house1", street, null);
            addGateLocation(door);
            addEntranceLocation(door);
        }
    }

    public static class SmallTown extends Landscape {
        SmallStreetLife streetLife;

        @Override
        public String getAssetsTextureDir() {
            return "landscape/town";
        }

        @Override
        protected void doInit() {
            LandscapeView view = new LandscapeView(this);
            view.setVectorScale(1.0666667f);
            view.setPixelsPerMeter(7.2352943f * view.getVectorScale());
            setView(view);
            LandPart land = new LandPart("land");
            view.addLandPart(land);
            SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
            seasonBook.debugSeasonId = SeasonMap.SEASON_SPRING;
            land.add(seasonBook);
            ArchHouse house = new ArchHouse("house1", 170);
            seasonBook.add(house);
            seasonBook.add(streetLife = new SmallStreetLife(house));
        }
    }

    private Renderer renderer;
    private SmallTown town;

    /**
     * The small town on a stage for the home location (the scene's location on the GL thread),
     * loaded, shown and playing.
     */
    private StreetLife start() throws Exception {
        Host host = HostLoad.load(server.url);
        renderer = new Renderer(RuntimeEnvironment.getApplication());
        YoStage yoStage = VillageLandscapeTest.stageForHome(host, renderer);
        Location location = yoStage.getStageModel().momentModel.location;
        onGl(renderer, () -> {
            location.weather.current.setAutoUpdate(true);
            return null;
        });
        HostLoad.waitFor(() -> {
            try {
                return onGl(renderer, location.weather.current::have);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Task2 preload = onGl(renderer, () -> {
            town = new SmallTown();
            town.init(yoStage);
            Task2 task = town.getRootPart().requestCompositePreloadTask();
            task.start();
            return task;
        });
        HostLoad.waitFor(preload::isFinished);
        assertTrue(String.valueOf(preload.getError()), preload.isSuccess());
        onGl(renderer, () -> {
            yoStage.selectLandscape(town);
            town.setPlay(true);
            return null;
        });
        return town.streetLife;
    }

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
        int[] result = {Integer.MAX_VALUE, 0, 0};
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
            for (long t = 0; t < ms; t += 50) ticker.tick(ticker.getTime() + 50);
            return null;
        });
    }

    /**
     * The moment at a local time, and the weather then.
     */
    private void setMoment(long localTime, float temperature, String precipitation, String clouds) throws Exception {
        MomentModel momentModel = town.getStageModel().momentModel;
        VillageLandscapeTest.setLocalTime(renderer, momentModel, localTime);
        onGl(renderer, () -> {
            MomentWeather weather = town.getStageModel().getWeather();
            weather.temperature.setValue(temperature);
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
        StreetLife life = start();
        MenController men = life.getMenController();
        setMoment(DateUtils.createTime(2025, 6, 20, 12, 0, 0), 18, null, "fair");
        onGl(renderer, () -> {
            life.clear();
            men.saturate();
            return null;
        });
        // At noon the street holds about its full twelve; late in the evening, at a sixth of the
        // density, people leave and few come.
        int[] noon = countMen(life, 30000, 120000);
        assertTrue("noon " + noon[0] + " to " + noon[1], noon[0] >= 6 && noon[1] <= 14);
        setMoment(DateUtils.createTime(2025, 6, 20, 23, 30, 0), 18, null, "fair");
        int[] night = countMen(life, 150000, 150000);
        assertTrue("night " + night[0] + " to " + night[1], night[1] <= 3 && night[2] > 0);

        // A man routed from the door to the bench walks there and sits on the seat kept for him.
        StreetBenchPart bench = life.streetBenches.get(0);
        BenchLocation[] seat = new BenchLocation[1];
        Man man = onGl(renderer, () -> {
            life.clear();
            Man m = men.randomise(6);
            seat[0] = bench.randomizeEntranceLocation(m);
            m.runScript(new ManRouteScript(m, men.getRouter().buildRoute(life.gateLocations.get(0), seat[0])));
            return m;
        });
        assertSame(man, seat[0].seat.man);
        tick(30000);
        assertTrue(String.valueOf(man.getScript()), man.getScript() instanceof ManBenchScript);
        assertSame(man, seat[0].seat.man);
        assertEquals(bench.seatScreenY, man.getY(), 0.01);
        assertEquals("SitFront", man.getBody().getCurrentArmature().name);

        // In cold rain everyone holds an umbrella and the grown-ups wear coats; in warm sun no
        // one has an umbrella and no man a coat (some women do).
        setMoment(DateUtils.createTime(2025, 6, 20, 12, 0, 0), -10, "rain", "overcast");
        int coldCoats = 0;
        for (Man m : dress(life)) {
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
                assertTrue("a man in a coat in warm sun", m instanceof Woman);
                warmCoats++;
            }
        }
        assertTrue(warmCoats < coldCoats);
    }

    /**
     * Twenty grown-ups put on the street in the weather.
     */
    private ArrayList<Man> dress(StreetLife life) throws Exception {
        return onGl(renderer, () -> {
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
        Bone body = armature.findBone(man instanceof NewMan ? "Body" : "CoatBody");
        assertNotNull(body);
        return ((DisplayContainer) body.getDisplay()).getChildByName("coat") != null;
    }
}
