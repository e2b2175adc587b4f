/*
 * Tests the display list. They cover tap routing and ticking on a threaded stage, local-to-global
 * coordinates through a scaled and rotated parent, actor motion with a scroller and sorting by z,
 * the delayed box layout pass, colour transforms passed to children, and removal and dispose edge
 * cases. Tests that use a Renderer build and query their stage objects on its GL thread through
 * onGl, which posts a task and blocks until its result is ready. Advancing the Robolectric main
 * looper lets the ticker and the delayed layout run.
 */
package engine.display;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import app.color.ColorMatrix;
import app.sprite.Renderer;
import app.sprite.RootContainer;
import app.sprite.Sprite;
import app.sprite.Texture;
import app.sprite.TextureLoadTask;
import app.sprite.ThreadStage;
import app.sprite.BaseTexture;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.HorizontalScroller;
import rs.lib.gl.effect.ArcEffect;
import rs.lib.gl.util.DisplayDump;
import rs.lib.gl.util.RsBox;
import rs.lib.gl.util.TapListener;
import yo.host.HostLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayListTest {

    /**
     * A stage on the renderer's GL thread with sprites of a loaded texture; a tap reaches the
     * sprite under it, not a hidden one on top nor one elsewhere, and the ticked stage moves its
     * actor.
     */
    @Test
    public void stageRoutesTapsAndTicks() throws Exception {
        HostLoad.load();
        File png = File.createTempFile("tile", ".png");
        // The 40×30 image sets the texture's size, which the sprite width check below expects to
        // be 40.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Renderer renderer = new Renderer(RuntimeEnvironment.getApplication());
        ArrayList<String> taps = new ArrayList<>();
        // The whole scene is built on the GL thread. The array carries the stage, the front sprite
        // and the actor back to the test thread.
        Object[] scene = onGl(renderer, () -> {
            ThreadStage stage = new ThreadStage(renderer);
            stage.setSize(400, 300);
            BaseTexture baseTexture = renderer.createBaseTexture(png.getPath(), false);
            new TextureLoadTask(baseTexture).start();
            Texture texture = new Texture(baseTexture, null);
            // Front and hidden share the spot (100, 100), and hidden is added later, so it lies on
            // top. Being invisible, it must not take the tap at (120, 110), which falls inside
            // front's 100..140 × 100..130.
            Sprite front = sprite(stage, texture, "front", 100, 100, taps);
            Sprite hidden = sprite(stage, texture, "hidden", 100, 100, taps);
            hidden.setVisible(false);
            // Far covers 300..340 × 200..230, so the tap at (10, 10) hits no sprite at all and
            // adds nothing to taps.
            sprite(stage, texture, "far", 300, 200, taps);
            Actor actor = new Actor(new Sprite(texture));
            // vx is in units per second, as the z-order test shows. At 100, half a second of ticks
            // should move the actor at least 50.
            actor.vx = 100;
            stage.addChild(actor);
            HorizontalScroller scroller = new HorizontalScroller(actor);
            scroller.endX = 400;
            actor.runScript(scroller);
            // The actor moves only when the renderer's ticker fires, each time by that tick's
            // delta.
            renderer.getTicker().onTick.add(e -> actor.tick(renderer.getTicker().getDelta()));
            return new Object[]{stage, front, actor};
        });
        ThreadStage stage = (ThreadStage) scene[0];
        assertEquals(40f, ((Sprite) scene[1]).getWidth(), 0f);

        onGl(renderer, () -> tap(stage, 120, 110));
        onGl(renderer, () -> tap(stage, 10, 10));
        assertEquals(1, taps.size());
        assertEquals("front", taps.get(0));

        // Idling the main looper for 500 ms lets the ticker run; at 100 per second the actor
        // should reach x ≥ 50, with a slack of 1e-3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Actor actor = (Actor) scene[2];
        float x = onGl(renderer, actor::getWorldX);
        assertTrue("moved " + x, x >= 50 - 1e-3);

        // The dump lists each display object with its name, position and size, and marks hidden
        // ones. It is also passed as the failure message.
        String dump = onGl(renderer, () -> DisplayDump.dump(stage));
        assertTrue(dump, dump.contains("front, x=100, y=100, width=40.0, height=30.0"));
        assertTrue(dump, dump.contains("[INVISIBLE]hidden"));
        renderer.dispose();
    }

    @Test
    public void localToGlobalThroughScaledAndRotatedParent() {
        DisplayContainer root = new DisplayContainer();
        DisplayContainer parent = new DisplayContainer();
        parent.setX(100);
        parent.setScaleX(2);
        parent.setScaleY(2);
        parent.setRotation((float) (Math.PI / 2));
        root.addChild(parent);
        DisplayContainer child = new DisplayContainer();
        child.setX(10);
        parent.addChild(child);

        // The child's local (5, 0) is (15, 0) in the parent. Scaling by 2 gives (30, 0), the
        // quarter-turn rotation turns it into (0, 30), and the parent's x of 100 gives (100, 30).
        Point2 global = child.localToGlobal(new Point2(5, 0));
        assertEquals(100, global.x, 1e-3);
        assertEquals(30, global.y, 1e-3);
        // Moving the parent moves the child's world place too.
        parent.setY(50);
        // The parent's new y of 50 shifts the result from 30 to 80.
        assertEquals(80, child.localToGlobal(new Point2(5, 0)).y, 1e-3);
    }

    @Test
    public void actorMovesWithItsSpeedAndSortsByZ() {
        DisplayContainer street = new DisplayContainer();
        Actor near = new Actor(null);
        Actor far = new Actor(null);
        near.setWorldZ(10);
        far.setWorldZ(50);
        street.addChild(far);
        street.addChild(near);
        // Only near has z-order updates turned on, so changing its z re-sorts the street. Far was
        // added first and starts at index 0.
        near.setZOrderUpdateEnabled(true);

        near.vx = 20;
        HorizontalScroller scroller = new HorizontalScroller(near);
        scroller.endX = 30;
        near.runScript(scroller);
        // At vx 20 per second, tick(1000) brings near to 20 and tick(500) to 30, which is exactly
        // endX. On the street, which has no transform, screen x equals world x.
        near.tick(1000);
        near.tick(500);
        assertEquals(30, near.getWorldX(), 1e-3);
        assertEquals(30, near.getScreenX(), 1e-3);
        near.tick(500);
        // Past the end bound the scroller stops the actor there and finishes.
        assertEquals(30, near.getWorldX(), 1e-3);
        assertTrue(!scroller.isRunning());

        // Farther than the other actor now: drawn first.
        near.setWorldZ(80);
        assertSame(near, street.getChildAt(0));
        assertSame(far, street.getChildAt(1));
    }

    @Test
    public void boxLayoutPassOnTheStage() throws Exception {
        ArrayList<String> layouts = new ArrayList<>();
        Renderer renderer = new Renderer(RuntimeEnvironment.getApplication());
        ThreadStage stage = new ThreadStage(renderer);
        RsBox outer = new RsBox() {
            @Override
            protected void doLayout() {
                layouts.add("outer " + getWidth());
            }
        };
        RsBox inner = new RsBox() {
            @Override
            protected void doLayout() {
                layouts.add("inner " + getWidth());
            }
        };
        outer.addChild(inner);
        stage.addChild(outer);
        // Sizes are set inner first, yet no doLayout runs at once: the pass waits for the main
        // looper, and then runs from outer down.
        inner.setSize(50, 10);
        outer.setSize(200, 100);
        assertTrue(layouts.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // One delayed pass lays out from the outer box down.
        assertEquals("[outer 200.0, inner 50.0]", layouts.toString());

        // While outer is hidden, resizing it must not schedule a pass, so the count stays at 2.
        outer.setVisible(false);
        outer.setSize(300, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layouts.size());
        stage.dispose();
        renderer.dispose();
    }

    @Test
    public void colourTransformReachesTheChildren() {
        DisplayContainer parent = new DisplayContainer();
        RootContainer quad = new RootContainer();
        parent.addChild(quad);
        // The identity matrix is scaled by 0.5 in place. The child's light array is then expected
        // to hold 0.5 at entries 0, 4 and 12.
        float[] ct = ColorMatrix.newIdentity();
        ColorMatrix.scale(ct, 0.5f, true, ct);
        parent.setColorTransform(ct);

        assertEquals(0.5f, quad.getMyLights()[0], 1e-6);
        assertEquals(0.5f, quad.getMyLights()[12], 1e-6);
        // A child added later takes the parent's transform at once.
        DisplayContainer box = new DisplayContainer();
        RootContainer late = new RootContainer();
        box.addChild(late);
        parent.addChild(box);
        assertEquals(0.5f, late.getMyLights()[4], 1e-6);
    }

    @Test
    public void errorPaths() {
        DisplayContainer parent = new DisplayContainer();
        DisplayContainer child = new DisplayContainer();
        DisplayContainer stranger = new DisplayContainer();
        parent.addChild(child);

        // Removing what is not a child changes nothing.
        parent.removeChild(stranger);
        assertEquals(1, parent.getChildren().size());
        // A failed removal must also leave the stranger without a parent.
        assertNull(stranger.parent);

        // A disposed object leaves its parent; a second dispose changes nothing.
        child.dispose();
        assertTrue(child.isDisposed());
        assertNull(child.parent);
        assertEquals(0, parent.getChildren().size());
        child.dispose();
        assertEquals(0, parent.getChildren().size());

        // An arc whose end angle lies before its start has no segment to build.
        new ArcEffect(null).setAngles(0, -1);
    }

    /**
     * Each sprite gets its own TapListener that adds its name to taps, so the list records which
     * sprites received a tap and in what order.
     */
    private static Sprite sprite(DisplayContainer parent, Texture texture, String name, float x, float y, ArrayList<String> taps) {
        Sprite sprite = new Sprite(texture);
        sprite.name = name;
        sprite.setX(x);
        sprite.setY(y);
        parent.addChild(sprite);
        new TapListener().add(sprite, e -> taps.add(name));
        return sprite;
    }

    private static Object tap(ThreadStage stage, float x, float y) {
        long t = SystemClock.uptimeMillis();
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0), t);
        // Both events share the down time t. The up comes 50 ms later and 2 px to the right, and
        // the front sprite still counts it as a tap.
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 2, y, 0), t + 50);
        return null;
    }

    /**
     * Runs the call on the renderer's GL thread and waits for it.
     */
    private static <T> T onGl(Renderer renderer, java.util.concurrent.Callable<T> call) throws Exception {
        // The FutureTask holds the callable's result or exception; get blocks the test thread
        // until the GL thread has run it, and rethrows any failure wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        renderer.getThreadController().post(() -> {
            task.run();
            // The thread controller's post takes a function that must return kotlin.Unit, so the
            // lambda returns Unit.INSTANCE after running the task.
            return kotlin.Unit.INSTANCE;
        });
        return task.get();
    }
}
