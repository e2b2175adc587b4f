/*
 * Builds a town landscape with a sky, a terminal, lanterns, a flag and three kinds of flyers on a
 * ThreadStage, and checks what each shows for the scene's location and moment. Scene loads the
 * host, creates the location on the GL thread, selects it and waits for its current weather, then
 * builds the stage and preloads the landscape on that thread. setLocalTime and play both run on
 * the GL thread; play ticks the ticker itself and records each flyer at the first frame it
 * appears, so a flyer's start can be compared with where it ended. FlagPartTest reuses this Scene.
 */
package app.landscape.street;

import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.core.Range;
import app.landscape.houses.mainline.FlagPart;
import app.sprite.Renderer;
import app.sprite.ThreadStage;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import engine.ui.text.TextSprite;
import rs.lib.time.Ticker;
import s.a.i0.time.DateUtils;
import task.Task2;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.ui.FontStyleProvider;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.lantern.Lanterns;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station's other parts: the sky, the terminal's name board, the lanterns, the flag,
 * the birds, airplanes and balloons on a small town landscape. Its location lives on the GL
 * thread, as the app's stage location does: made there and selected from the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTownPartsTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    public static class Town extends Landscape {
        @Override
        public String getAssetsTextureDir() {
            return "landscape/town";
        }

        @Override
        protected void doInit() {
            LandscapeView view = new LandscapeView(this);
            view.setPixelsPerMeter(2);
            setView(view);
            // The sky goes to the view, not the season book, so the test finds it on the landscape
            // itself.
            view.addSkyPart(new ClassicSkyPart("sky"));
            LandPart land = new LandPart("land");
            view.addLandPart(land);
            SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
            seasonBook.debugSeasonId = SeasonMap.SEASON_SPRING;
            land.add(seasonBook);
            // Birds and balloons are given this same name, streetLife, as a constructor argument.
            LandscapePart street = new LandscapePart("streetLife");
            seasonBook.add(street);
            street.add(new TerminalPart("terminal", 170));
            // The lanterns' wind model is tied to this landscape's stage model.
            DynamicWindModel windModel = new DynamicWindModel();
            windModel.setStageModel(stageModel);
            street.add(new Lanterns(4, 100, windModel));
            seasonBook.add(new FlagPart("flag", 300));
            BirdsPart birds = new BirdsPart(300, "birds", "streetLife");
            birds.birdType = "crow";
            birds.vectorHeight = 150;
            seasonBook.add(birds);
            AirplanesPart airplanes = new AirplanesPart();
            // The test checks that a spawned airplane's y lies within this range of 500 to 980.
            airplanes.yRange = new Range(500, 980);
            airplanes.distanceRange = new Range(500, 2500);
            seasonBook.add(airplanes);
            BalloonsPart balloons = new BalloonsPart("balloons", "streetLife");
            balloons.zRange = new Range(350, 1200);
            // The test checks the bottom of the first balloon seen against this ground level of
            // 990.
            balloons.groundLevel = 990;
            seasonBook.add(balloons);
        }
    }

    public static class Scene {
        /**
         * Created on the GL thread; the test reads its info through onGl.
         */
        public Location location;
        MomentModel momentModel;
        Renderer renderer;
        public Town landscape;
        public DisplayContainer art;

        public Scene(String serverUrl) throws Exception {
            Host host = HostLoad.load(serverUrl);
            renderer = new Renderer(RuntimeEnvironment.getApplication());
            // Only the construction runs on the GL thread; select and loadWeather are then called
            // from the test thread.
            location = onGl(() -> new Location(host.getModel().getLocationManager(), "scene"));
            location.select("#home");
            location.weather.loadWeather(false);
            // Waits until current weather is present before any part is built.
            HostLoad.waitFor(location.weather.current::have);
            Task2 preload = onGl(() -> {
                // Created on the GL thread along with the stage, unlike in StationPartsTest.
                momentModel = new MomentModel(location, "scene");
                ThreadStage stage = new ThreadStage(renderer);
                // The app gives the stage its font styles before it builds the scene.
                stage.getCamera().setFontStyles(new FontStyleProvider(stage.getCamera()));
                YoStage yoStage = new YoStage(new YoStageModel(momentModel));
                stage.addChild(yoStage);
                yoStage.setSize(800, 600);
                landscape = new Town();
                landscape.init(yoStage);
                Task2 task = landscape.getRootPart().requestCompositePreloadTask();
                task.start();
                return task;
            });
            HostLoad.waitFor(preload::isFinished);
            assertTrue(String.valueOf(preload.getError()), preload.isSuccess());
            onGl(() -> {
                landscape.getYoStage().selectLandscape(landscape);
                return null;
            });
            shadowOf(Looper.getMainLooper()).idle();
            art = (DisplayContainer) ((DisplayContainer) landscape.getChildByName("land")).getChildByName("seasonBook");
        }

        /**
         * Runs on the GL thread and blocks until the new moment has been applied there.
         */
        void setLocalTime(long localTime) throws Exception {
            onGl(() -> {
                momentModel.moment.setLocalTimeMs(localTime);
                momentModel.requestDelta().moment = true;
                momentModel.apply();
                return null;
            });
        }

        /**
         * Plays the landscape for the given time of its ticker, in frames of 100 ms, and gives
         * what flew in each of the parts, each with the place where it was first seen.
         */
        Map<String, Map<DisplayObject, Point2>> play(long ms, String... parts) throws Exception {
            return onGl(() -> {
                Map<String, Map<DisplayObject, Point2>> flown = new HashMap<>();
                // One map per part, even one where nothing flies, so flown.get never returns null
                // for a requested part.
                for (String part : parts) flown.put(part, new LinkedHashMap<>());
                // Play is switched on for this call and off again before it returns.
                landscape.setPlay(true);
                Ticker ticker = landscape.getStageModel().ticker;
                long start = ticker.getTime();
                // Frames fall at start+100, start+200 and so on up to start+ms: for ms 600000 that
                // is 6000 ticks, and an ms under 100 ticks nothing.
                for (long t = 100; t <= ms; t += 100) {
                    ticker.tick(start + t);
                    for (String part : parts) {
                        for (DisplayObject flyer : ((DisplayContainer) art.getChildByName(part)).getChildren()) {
                            // putIfAbsent keeps the first position seen, while the key keeps the
                            // object itself, whose position after the play can be read later.
                            flown.get(part).putIfAbsent(flyer, new Point2(flyer.getX(), flyer.getY()));
                        }
                    }
                }
                landscape.setPlay(false);
                return flown;
            });
        }

        public <T> T onGl(Callable<T> call) throws Exception {
            FutureTask<T> task = new FutureTask<>(call);
            renderer.getThreadController().post(() -> {
                task.run();
                return kotlin.Unit.INSTANCE;
            });
            return task.get();
        }
    }

    @Test
    public void nameBoardWritesTheLocationLightsFollowTheDarkAndFlyersCrossTheView() throws Exception {
        Scene scene = new Scene(server.url);
        DisplayContainer street = (DisplayContainer) scene.art.getChildByName("streetLife");
        DisplayContainer board = (DisplayContainer) ((DisplayContainer) street.getChildByName("terminal")).getChildByName("name_board");
        // The last child of the board is the text with the name.
        TextSprite name = (TextSprite) board.getChildAt(board.getChildren().size() - 1);
        assertEquals(scene.onGl(() -> scene.location.getInfo().getName()), name.getText());
        // The text's centre, its x plus half its scaled width, lies at 100.75, half of 201.5,
        // within 0.001.
        assertEquals(201.5f / 2, name.getX() + name.getWidth() * name.getScaleX() / 2, 1e-3);
        assertTrue(name.getWidth() > 0);
        assertTrue("shows", name.getColorTransform()[3] > 0);

        DisplayObject sky = scene.landscape.getChildByName("sky");
        DisplayObject light = ((DisplayContainer) ((DisplayContainer) street.getChildByName("lantern1")).getChildByName("leftLamp")).getChildByName("light");
        scene.setLocalTime(DateUtils.createTime(2025, 12, 20, 21, 0, 0));
        assertTrue(light.isVisible());
        // Index 2 of the sky's colour transform is the value compared between night and noon.
        float nightSky = sky.getColorTransform()[2];
        scene.setLocalTime(DateUtils.createTime(2025, 12, 20, 12, 0, 0));
        assertFalse(light.isVisible());
        assertTrue(sky.getColorTransform()[2] > nightSky);

        // Over 10 minutes of play, flocks of crows, balloons and airplanes fly over and go.
        Map<String, Map<DisplayObject, Point2>> flown = scene.play(600000, "birds", "balloons", "airplanes");
        // The first crow recorded is the first one seen; by the end of the play it has flown out
        // and been disposed.
        DisplayObject crow = flown.get("birds").keySet().iterator().next();
        assertEquals("crow", crow.name);
        assertTrue(crow.isDisposed());
        assertTrue(flown.get("airplanes").keySet().iterator().next().isDisposed());
        // A balloon takes off from the ground, rises and drifts with the wind.
        Map.Entry<DisplayObject, Point2> balloon = flown.get("balloons").entrySet().iterator().next();
        assertTrue(balloon.getKey().isDisposed());
        // The first y plus 40 times the scale comes within 3 of the ground level 990, so the
        // balloon starts on the ground.
        assertEquals(990, balloon.getValue().y + balloon.getKey().getScaleY() * 40, 3);
        // A smaller y after the play is what the test takes as the balloon having risen.
        assertTrue(balloon.getKey().getY() < balloon.getValue().y);
        float wind = scene.onGl(() -> scene.landscape.getStageModel().getWindSpeed2d());
        // Without wind the drift isn't checked; otherwise the horizontal move must have the wind's
        // sign.
        if (wind != 0) assertEquals(Math.signum(wind), Math.signum(balloon.getKey().getX() - balloon.getValue().x), 0);

        // The debug panel's event sends an airplane over, at a height of its range.
        assertTrue(scene.onGl(() -> scene.landscape.getRootPart().specialEvent("spawnAirplane")));
        // The spawned plane is read at index 0 of the airplanes container.
        DisplayObject plane = ((DisplayContainer) scene.art.getChildByName("airplanes")).getChildAt(0);
        assertTrue(plane.getY() >= 500 && plane.getY() <= 980);
        // 200 seconds of play must be long enough for the plane to cross and be disposed.
        scene.play(200000, "airplanes");
        assertTrue(plane.isDisposed());
    }
}
