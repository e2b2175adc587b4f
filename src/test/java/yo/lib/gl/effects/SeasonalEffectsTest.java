/*
 * Builds a YoStage for the home location with a Renderer, then loads the stage's shared textures
 * and the default village landscape on the GL thread through VillageLandscapeTest's helpers. Each
 * scenario sets the moment model's local time and then checks display objects found by name path
 * in the village. Taps go through tap(), which sends a down and an up event to the ThreadStage on
 * the GL thread. A Ghost built from a region of the shared texture is added last, and its vertical
 * speed is checked after a tap. The stage and the renderer are disposed at the end.
 */
package yo.lib.gl.effects;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sprite.Renderer;
import app.sprite.Sprite;
import app.sprite.Texture;
import app.sprite.ThreadStage;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Rectangle;
import s.a.i0.time.DateUtils;
import task.CompositeTask;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.gl.effects.halloween.Ghost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeClassLoadTask;
import yo.lib.model.StandInServer;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.location.moment.MomentModel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static village.landscape.VillageLandscapeTest.find;
import static village.landscape.VillageLandscapeTest.idle;
import static village.landscape.VillageLandscapeTest.load;
import static village.landscape.VillageLandscapeTest.onGl;
import static village.landscape.VillageLandscapeTest.setLocalTime;
import static village.landscape.VillageLandscapeTest.stageForHome;

/**
 * The seasonal effects of the village (the default landscape, on a YoStage for the stand-in
 * server's home, Oxford): garlands and the new-year tree in the new-year period at night, a tap
 * on the tree turns its star off; the pumpkin on Halloween, a tap turns its light off; a tap
 * makes the ghost flap.
 */
@RunWith(RobolectricTestRunner.class)
public class SeasonalEffectsTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void effectsFollowTheirDatesAndTaps() throws Exception {
        Host host = HostLoad.load(server.url);
        Renderer renderer = new Renderer(RuntimeEnvironment.getApplication());
        YoStage yoStage = stageForHome(host, renderer);
        // The stage's shared art loads before the landscape, as the app's preload does.
        CompositeTask share = onGl(renderer, () -> {
            CompositeTask task = yoStage.getTextureController().requestLoadTask();
            task.start();
            return task;
        });
        // Waiting here means the shared sprite tree exists before the landscape loads; the ghost's
        // texture is later taken from it.
        HostLoad.waitFor(share::isFinished);
        LandscapeClassLoadTask task = load(renderer, yoStage, LandscapeRepository.DEFAULT_LANDSCAPE_ID);
        Landscape village = task.landscape;
        onGl(renderer, () -> {
            // Selecting the landscape happens on the GL thread, like every stage change in this
            // test.
            yoStage.selectLandscape(village);
            return null;
        });
        // Lets the renderer run before find looks up the selected landscape's children.
        idle(renderer, 100);
        MomentModel momentModel = yoStage.getStageModel().momentModel;
        ThreadStage stage = (ThreadStage) yoStage.getStage();
        // Found once and kept; the same object is checked at several local times.
        DisplayObject garland = find(village, "house1_mc", "garland_mc");

        // 10 January, 19:00: new-year garlands and the tree with its star lit; a tap turns it off.
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 1, 10, 19, 0, 0));
        assertTrue(garland.isVisible());
        DisplayObject star = find(village, "newyearTree", "starNight");
        assertTrue(star.isVisible());
        // The tap at (5,5) has to land on the tree for its star to go off.
        tap(renderer, stage, 5, 5);
        assertFalse(star.isVisible());
        // Midday of the same day hides the garlands, and a month later they stay hidden while the
        // tree is gone, so find returns null.
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 1, 10, 12, 0, 0));
        assertFalse("no garlands by day", garland.isVisible());
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 2, 10, 19, 0, 0));
        assertFalse(garland.isVisible());
        assertNull("no tree after the new-year period", find(village, "starNight"));

        // Halloween night: the pumpkin glows; a tap turns its light off. On 20 October none.
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 10, 30, 22, 0, 0));
        DisplayObject night = find(village, "pumpkin", "night");
        assertTrue(night.isVisible());
        // The tap at (100,100) has to land on the pumpkin.
        tap(renderer, stage, 100, 100);
        assertFalse(night.isVisible());
        setLocalTime(renderer, momentModel, DateUtils.createTime(2025, 10, 20, 22, 0, 0));
        // Outside Halloween the pumpkin's night part is not found at all, not merely hidden.
        assertNull(find(village, "pumpkin", "night"));

        // A tap makes the ghost flap its wings.
        Ghost ghost = onGl(renderer, () -> {
            DisplayContainer art = new DisplayContainer();
            // A 16 by 16 region at x 80 of the shared texture serves as the art for two sprites,
            // named body and face.
            Texture texture = new Texture(yoStage.getTextureController().landscapeShareTask.getSpriteTree().getTexture(), new Rectangle(80, 0, 16, 16));
            for (String name : new String[]{"body", "face"}) {
                Sprite sprite = new Sprite(texture);
                sprite.name = name;
                art.addChild(sprite);
            }
            Ghost result = new Ghost(village.getView(), art, "ghost");
            // The tap below is sent 5 pixels right of and below this point.
            result.setWorldX(400);
            result.setWorldY(300);
            village.addChild(result);
            // Started on the GL thread; its vy stays 0 until the tap.
            result.start();
            return result;
        });
        assertTrue(ghost.vy == 0);
        tap(renderer, stage, 405, 305);
        assertTrue("the ghost flies up: " + ghost.vy, ghost.vy < 0);

        // The stage is disposed on the GL thread before the renderer itself.
        onGl(renderer, () -> {
            yoStage.dispose();
            return null;
        });
        renderer.dispose();
    }

    /**
     * Sends a down, then an up 50 ms later by event time and 2 pixels to the right, so the pair
     * stays nearly in place; both run in one onGl call.
     */
    private static void tap(Renderer renderer, ThreadStage stage, float x, float y) throws Exception {
        onGl(renderer, () -> {
            long t = SystemClock.uptimeMillis();
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0), t);
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 2, y, 0), t + 50);
            return null;
        });
    }
}
