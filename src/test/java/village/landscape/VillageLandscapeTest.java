/*
 * Loads the default landscape from the class's server, on a YoStage built on a Renderer's GL
 * thread, and checks that its display tree follows moment and weather changes. All scene access
 * goes through onGl, which posts a FutureTask to the renderer's thread controller and blocks until
 * it has run. idle advances the main looper in 25 ms steps and waits for the GL thread after each
 * step. find resolves display objects by a path of names, or a landscape part by its class. The
 * order is required: the location's info must arrive before the stage is built, the load must
 * finish, and the landscape must be selected before any light is read.
 */
package village.landscape;

import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.sprite.Renderer;
import app.sprite.ThreadStage;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import s.a.i0.time.DateUtils;
import village.landscape.parts.VillagePart;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeClassLoadTask;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.StandInServer;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The village, the default landscape of the stand-in server's home location (Oxford), loaded
 * through LandscapeClassLoadTask on a YoStage: house lights follow the wake and sleep hours (the
 * tower only at the weekend), lanterns glow at night, palms and leaves sway with the wind.
 */
@RunWith(RobolectricTestRunner.class)
public class VillageLandscapeTest {
    /**
     * One server for the whole class; its url is handed to HostLoad.load.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void defaultLandscapeIsTheVillageWithLightsByTheHourAndSwayInTheWind() throws Exception {
        Host host = HostLoad.load(server.url);
        Renderer renderer = new Renderer(RuntimeEnvironment.getApplication());
        YoStage yoStage = stageForHome(host, renderer);
        // A new location shows the app's default landscape.
        String landscapeId = onGl(renderer, () -> yoStage.getStageModel().location.getInfo().findLandscapeId());
        assertEquals(LandscapeRepository.DEFAULT_LANDSCAPE_ID, landscapeId);
        MomentModel momentModel = yoStage.getStageModel().momentModel;
        // load returns only when the task has finished, so its error and landscape are final here.
        LandscapeClassLoadTask task = load(renderer, yoStage, landscapeId);
        assertNull(task.getError());
        assertTrue(task.landscape instanceof VillageLandscape);
        onGl(renderer, () -> {
            yoStage.selectLandscape(task.landscape);
            return null;
        });
        // Gives the scene 100 ms, which is four timer steps, to attach the selected landscape's
        // parts.
        idle(renderer, 100);

        DisplayContainer village = (DisplayContainer) find(task.landscape, "village_mc");
        assertTrue(find(task.landscape.getRootPart(), VillagePart.class).isAttached);
        DisplayObject houseLight = find(village, "house1_mc", "light_mc");
        DisplayObject towerLight = find(village, "house5_mc", "light_mc");
        DisplayObject lanternLight = find(village, "lantern1_mc", "light_mc");

        // Friday 10 January 2025: at noon no light; at 19:00 the house is awake in the dark, the
        // tower keeps its weekday rule; at 23:00 the house sleeps.
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 1, 10, 12, 0, 0));
        // setLocalTime returns only after apply has run on the GL thread, so visibility can be
        // read at once without idling.
        assertFalse(houseLight.isVisible());
        assertFalse(lanternLight.isVisible());
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 1, 10, 19, 0, 0));
        assertTrue(houseLight.isVisible());
        assertTrue(lanternLight.isVisible());
        assertFalse(towerLight.isVisible());
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 1, 10, 23, 0, 0));
        assertFalse(houseLight.isVisible());
        assertTrue(lanternLight.isVisible());
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 1, 11, 19, 0, 0));
        assertTrue("the tower is lit on Saturday", towerLight.isVisible());

        DisplayObject palm = find(village, "palm1_mc");
        DisplayObject leaf = find(village, "palm1_mc", "leaf1");
        onGl(renderer, () -> {
            // The new wind speed only reaches the scene because the weather flag is set in the
            // delta before apply.
            momentModel.weather.wind.speed.setValue(10);
            momentModel.requestDelta().weather = true;
            momentModel.apply();
            return null;
        });
        // 700 ms is 28 steps of 25 ms, enough for the sway animation to bend the palm past 0.01.
        idle(renderer, 700);
        float palmAngle = palm.getRotation();
        float leafAngle = leaf.getRotation();
        assertTrue("the palm bends with the wind: " + palmAngle, palmAngle > 0.01f);
        idle(renderer, 300);
        // After 12 more steps the leaf angle must differ by more than 1e-6, which shows the sway
        // keeps moving rather than holding a fixed bend.
        assertNotEquals(leafAngle, leaf.getRotation(), 1e-6f);

        onGl(renderer, () -> {
            // The stage is disposed on the GL thread while the renderer still runs; only after
            // that is the renderer itself disposed.
            yoStage.dispose();
            return null;
        });
        renderer.dispose();
    }

    /**
     * A YoStage on the renderer's GL thread for the home location: the scene's Location lives
     * there, with its own copy of the home's info (selected on the main thread).
     */
    public static YoStage stageForHome(Host host, Renderer renderer) throws Exception {
        // The Location is constructed on the GL thread, but select is called from the test thread.
        Location location = onGl(renderer, () -> new Location(host.getModel().getLocationManager(), "scene"));
        location.select("#home");
        // Polls until the location's info, read on the GL thread, is non-null. The checked
        // exception from onGl is wrapped because the condition cannot throw one.
        HostLoad.waitFor(() -> {
            try {
                return onGl(renderer, location::getInfo) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Builds the ThreadStage root and the YoStage on the GL thread, sized 800 by 600 so the
        // landscape has an area to lay out in.
        return onGl(renderer, () -> {
            ThreadStage stage = new ThreadStage(renderer);
            YoStage result = new YoStage(new YoStageModel(new MomentModel(location, "scene")));
            stage.addChild(result);
            result.setSize(800, 600);
            return result;
        });
    }

    /**
     * Starts the load on the GL thread (the sprite trees' textures load there) and waits for it.
     */
    public static LandscapeClassLoadTask load(Renderer renderer, YoStage yoStage, String id) throws Exception {
        LandscapeClassLoadTask task = onGl(renderer, () -> {
            LandscapeClassLoadTask result = new LandscapeClassLoadTask(yoStage, id);
            result.start();
            return result;
        });
        // Waits on the test thread, since the task finishes on the GL thread.
        HostLoad.waitFor(task::isFinished);
        return task;
    }

    public static void setLocalTime(Renderer renderer, MomentModel momentModel, long localTime) throws Exception {
        onGl(renderer, () -> {
            momentModel.moment.setLocalTimeMs(localTime);
            // The moment flag in the delta tells apply what changed; without it the time change
            // would not be propagated.
            momentModel.requestDelta().moment = true;
            momentModel.apply();
            return null;
        });
    }

    /**
     * Lets the scene's time run on in 25 ms steps (the timers' period), each waited for on the GL
     * thread.
     */
    public static void idle(Renderer renderer, long ms) throws Exception {
        // Rounds up to whole steps: 100 gives 4 steps and 110 gives 5.
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // An empty call posted and awaited, so GL work queued during this step finishes before
            // the next step.
            onGl(renderer, () -> null);
        }
    }

    /**
     * Runs the call on the renderer's GL thread, where the scene lives, and waits for it.
     */
    public static <T> T onGl(Renderer renderer, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // The lambda returns Kotlin's Unit to satisfy the controller's function type. Any
        // exception thrown by the call is rethrown by get() wrapped in an ExecutionException.
        renderer.getThreadController().post(() -> {
            task.run();
            return kotlin.Unit.INSTANCE;
        });
        return task.get();
    }

    /**
     * Each name is searched below the object found for the previous name. If a name is missing,
     * the result is null, and any further name then fails on the null container.
     */
    public static DisplayObject find(DisplayObject root, String... path) {
        DisplayObject result = root;
        for (String name : path) result = findDeep((DisplayContainer) result, name);
        return result;
    }

    /**
     * Depth-first pre-order: a child's own name is checked before its subtree, and an earlier
     * sibling's subtree is searched before a later sibling.
     */
    private static DisplayObject findDeep(DisplayContainer container, String name) {
        for (DisplayObject child : container.getChildren()) {
            if (name.equals(child.name)) return child;
            if (child instanceof DisplayContainer) {
                DisplayObject found = findDeep((DisplayContainer) child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Checks the part itself first, then its myChildren depth first; returns null when no part has
     * the type.
     */
    public static <T extends LandscapePart> T find(LandscapePart part, Class<T> type) {
        if (type.isInstance(part)) return type.cast(part);
        for (LandscapePart child : part.myChildren) {
            T found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }
}
