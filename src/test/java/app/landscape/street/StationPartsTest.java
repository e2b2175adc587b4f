/*
 * Builds a small landscape of station parts on a ThreadStage and checks what the parts show as the
 * moment changes: the clock's hands, a tap on the clock, lit windows at night, snow on the
 * mountains and the turn of the wind wheel. Scene loads the host and makes the moment and stage
 * models on the test thread, then builds the stage and starts the preload on the renderer's GL
 * thread, waits for it, selects the landscape and idles the main looper. Later steps change the
 * moment through setLocalTime or tick the stage model's ticker directly on the GL thread.
 */
package app.landscape.street;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.sprite.Renderer;
import app.sprite.ThreadStage;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import rs.lib.time.Ticker;
import s.a.i0.time.DateUtils;
import task.Task2;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.town.clock.ClockPart;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.climate.SeasonMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station's parts without street life: the station's art and parts on a small
 * landscape for the stand-in server's home location (Oxford, December), since StationLandscape
 * needs the street life scene.
 */
@RunWith(RobolectricTestRunner.class)
public class StationPartsTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    public static class SmallStation extends Landscape {
        /**
         * Set in doInit; the test itself finds the house by name in the season book.
         */
        ArchHouse house;

        @Override
        public String getAssetsTextureDir() {
            return "landscape/town";
        }

        @Override
        protected void doInit() {
            LandscapeView view = new LandscapeView(this);
            // The same scale as the Town landscape in StationTownPartsTest.
            view.setPixelsPerMeter(2);
            setView(view);
            LandPart land = new LandPart("land");
            view.addLandPart(land);
            SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
            seasonBook.debugSeasonId = SeasonMap.SEASON_SPRING;
            land.add(seasonBook);
            seasonBook.add(house = new ArchHouse("house1", 170));
            seasonBook.add(new ClockPart("clock", 170));
            seasonBook.add(new TowerPart("tower", 170));
            seasonBook.add(new MountainsPart());
            seasonBook.add(new TrainPart());
            // The name windTurbineBig is how the test finds it in the season book.
            seasonBook.add(new WindWheelPart("windTurbineBig", 1500f));
        }
    }

    /**
     * The small station on a stage for the home location of the stand-in server, loaded and shown
     * (not playing: the tests tick what they check).
     */
    static class Scene {
        MomentModel momentModel;
        Renderer renderer;
        ThreadStage stage;
        SmallStation landscape;
        DisplayContainer art;

        Scene(String serverUrl) throws Exception {
            Host host = HostLoad.load(serverUrl);
            Location home = HostLoad.homeWithWeather(host);
            // The moment model is made on the test thread, and setLocalTime also changes it there,
            // unlike the town scene, where both go through the GL thread.
            momentModel = new MomentModel(home, "scene");
            YoStageModel stageModel = new YoStageModel(momentModel);
            renderer = new Renderer(RuntimeEnvironment.getApplication());
            // The scene is built and its textures load on the renderer's GL thread.
            Task2 preload = onGl(() -> {
                stage = new ThreadStage(renderer);
                YoStage yoStage = new YoStage(stageModel);
                stage.addChild(yoStage);
                yoStage.setSize(800, 600);
                landscape = new SmallStation();
                landscape.init(yoStage);
                // The composite preload covers all the parts; it is started on the GL thread and
                // returned so the test thread can wait on it.
                Task2 task = landscape.getRootPart().requestCompositePreloadTask();
                task.start();
                return task;
            });
            HostLoad.waitFor(preload::isFinished);
            // The preload's error text becomes the failure message.
            assertTrue(String.valueOf(preload.getError()), preload.isSuccess());
            onGl(() -> {
                // Selected on the GL thread, and only once the preload has succeeded.
                landscape.getYoStage().selectLandscape(landscape);
                return null;
            });
            // Runs the main-looper work posted during selection before the test reads the art.
            shadowOf(Looper.getMainLooper()).idle();
            // Parts are found by name: land first, then the season book that holds them.
            art = (DisplayContainer) ((DisplayContainer) landscape.getChildByName("land")).getChildByName("seasonBook");
        }

        void setLocalTime(long localTime) {
            momentModel.moment.setLocalTimeMs(localTime);
            // The delta marks the moment as changed and apply pushes it out; the assertions right
            // after setLocalTime rely on the parts having updated by then.
            momentModel.requestDelta().moment = true;
            momentModel.apply();
        }

        void tap(DisplayObject dob, float x, float y) throws Exception {
            // Converted to stage coordinates because the events are dispatched to the stage.
            Point2 p = dob.localToGlobal(new Point2(x, y));
            long t = SystemClock.uptimeMillis();
            onGl(() -> {
                // A down and an up 50 ms apart at the same point make a tap.
                stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), t);
                stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), t + 50);
                return null;
            });
        }

        /**
         * Runs the call on the renderer's GL thread and waits for it.
         */
        <T> T onGl(Callable<T> call) throws Exception {
            // Blocks the test thread until the GL thread has run the call; an exception from the
            // call comes out of get as an ExecutionException.
            FutureTask<T> task = new FutureTask<>(call);
            renderer.getThreadController().post(() -> {
                task.run();
                // post takes a Kotlin function, so the lambda must return Unit.
                return kotlin.Unit.INSTANCE;
            });
            return task.get();
        }
    }

    @Test
    public void clockShowsTheMomentATapOpensTheAlarmClockAndWindowsLightAtNight() throws Exception {
        Scene scene = new Scene(server.url);
        DisplayContainer art = scene.art;
        DisplayContainer clock = (DisplayContainer) art.getChildByName("clock");
        // At 15:45 the hour hand is three quarters of the way from the 3 to the 4.
        scene.setLocalTime(DateUtils.createTime(2025, 12, 20, 15, 45, 0));
        // 15:45 is 15.75 hours, and 15.75 × 30° is 472.5°, which modulo a full turn is 112.5°; the
        // minute hand is at 45 × 6° = 270°.
        assertEquals(Math.toRadians(112.5), clock.getChildByName("hour_handle").getRotation() % (2 * Math.PI), 1e-4);
        assertEquals(Math.toRadians(270), clock.getChildByName("minute_handle").getRotation(), 1e-4);
        scene.setLocalTime(DateUtils.createTime(2025, 12, 20, 22, 40, 0));
        // 22 hours 40 turn the hour hand to 680 degrees, two thirds of the way past 10 o'clock.
        assertEquals(Math.toRadians(320), clock.getChildByName("hour_handle").getRotation() % (2 * Math.PI), 1e-4);
        // 40 minutes × 6° = 240°; the minute hand is compared without a modulo, so its rotation
        // stays under one full turn.
        assertEquals(Math.toRadians(240), clock.getChildByName("minute_handle").getRotation(), 1e-4);

        ArrayList<String> hostEvents = new ArrayList<>();
        scene.landscape.onHostEvent.add(e -> hostEvents.add(e.getType()));
        // The tap at local point 2,2 must land on the clock, and the landscape reports it as a
        // single host event of type openAlarmClock.
        scene.tap(clock, 2, 2);
        assertEquals("[openAlarmClock]", hostEvents.toString());

        DisplayContainer house = (DisplayContainer) art.getChildByName("house1");
        DisplayObject body = house.getChildByName("body");
        DisplayObject emptyRoom = house.getChildByName("w1");
        DisplayObject livingRoom = house.getChildByName("w3");

        scene.setLocalTime(DateUtils.createTime(2025, 12, 20, 21, 0, 0));
        // At 21:00 the light model counts it as dark for people, the condition the windows respond
        // to.
        assertTrue(scene.landscape.getStageModel().light.isDarkForHuman());
        // Index 0 of the colour transforms is compared: the lit room w3 is brighter than the wall,
        // while the empty room w1 matches it exactly.
        assertTrue("lit", livingRoom.getColorTransform()[0] > body.getColorTransform()[0]);
        assertEquals(body.getColorTransform()[0], emptyRoom.getColorTransform()[0], 0);

        scene.setLocalTime(DateUtils.createTime(2025, 12, 20, 12, 0, 0));
        // At noon the lit window goes back to exactly the wall's colour.
        assertEquals(body.getColorTransform()[0], livingRoom.getColorTransform()[0], 0);
        // The mountains carry snow in the winter.
        DisplayContainer mountain = (DisplayContainer) art.getChildByName("mountain9");
        assertTrue(mountain.getChildByName("snow").isVisible());

        // The wind wheel turns by the square of the wind speed in degrees a second.
        DisplayObject wheel = ((DisplayContainer) art.getChildByName("windTurbineBig")).getChildByName("wheel");
        scene.momentModel.moment.goLive();
        scene.momentModel.requestDelta().moment = true;
        scene.momentModel.apply();
        float wind = scene.landscape.getStageModel().getWindSpeed2d();
        float turn = scene.onGl(() -> {
            Ticker ticker = scene.landscape.getStageModel().ticker;
            // The first tick sets a base time, so the measured turn covers only the next 2000 ms.
            ticker.tick(ticker.getTime() + 1000);
            float before = wheel.getRotation();
            ticker.tick(ticker.getTime() + 2000);
            return wheel.getRotation() - before;
        });
        assertTrue(wind > 0);
        // For example, a wind of 3 turns the wheel 9° a second, so 18° over the 2 s, compared in
        // radians.
        assertEquals(Math.toRadians(wind * wind) * 2, turn, 1e-3);
    }
}
