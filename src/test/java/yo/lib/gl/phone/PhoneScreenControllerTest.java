/*
 * Starts the whole app through TestApp against StandInServer and builds a PhoneScreenController on
 * the GL thread. It then checks the first layout in device pixels, where every dp size is
 * multiplied by the camera scale s: with s = 3, the 56 dp header is floor(168) = 168 px high. Next
 * the test flips the info-bar preference and lays the screen out again. Last, it sends a tap on a
 * forecast day cell and reads the moment model back. The After method disposes the screen on the
 * GL thread before disposing the app, and restores the preference, because that preference is
 * shared host state.
 */
package yo.lib.gl.phone;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core2.TestApp;
import app.sprite.ThreadStage;
import engine.display.Point2;
import engine.display.Stage;
import rs.lib.gl.ui.UiControl;
import yo.host.settings.HostPreferences;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's screen: the App started over the stand-in server, its stage phone-sized
 * (480 x 800, portrait), the PhoneScreenController created and attached as ViewController does,
 * then laid out. The header, forecast panel and time bar stack from the top, the inspector folder
 * follows a margin below, the info bar sits at the bottom while its licence/promo conditions
 * allow it, and the scene fills the height above it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenControllerTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Kept as fields rather than locals so that dispose can still reach them when an assertion
     * fails partway through the test.
     */
    private TestApp app;
    private PhoneScreenController screen;

    @Test
    public void hudStacksFromTheTopAndTheSceneFillsTheRest() throws Exception {
        // Set before TestApp.start so the very first layout already includes the info bar.
        HostPreferences.setInfoBarClosed(false);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        app = TestApp.start(server.url, intent);

        YoStage yoStage = app.getStageHolder().canvas.yoStage;
        // app.onGl runs the lambda on the GL thread and returns its value; here that value is the
        // camera scale, which turns every dp figure below into pixels.
        float s = app.onGl(() -> {
            Stage stage = app.getStageHolder().getStage();
            stage.setSize(480, 800);
            screen = new PhoneScreenController(app);
            screen.stage = yoStage;
            stage.addChildAt(screen, 0);
            screen.attach();
            screen.setSize(480, 800);
            // validate runs the layout at once, so the assertions that follow read settled
            // positions instead of waiting for a frame.
            screen.validate();
            return stage.getCamera().getScale();
        });
        // 480 x 800 is taller than it is wide, so the stage reports portrait.
        assertTrue(app.onGl(() -> app.getStageHolder().getStage().getPortrait()));

        // the header, the forecast panel and the time bar, one under the other from the top
        UiControl header = screen.getSettings().getView();
        assertTrue(header.isVisible());
        assertEquals(0, header.getY(), 0);
        assertEquals(480, header.getWidth(), 0);
        // The header height is floored to whole pixels: s = 2.625 gives 56 * 2.625 = 147.0, and s
        // = 2.75 gives floor(154.0) = 154.
        assertEquals((float) Math.floor(56 * s), header.getHeight(), 0);
        ForecastPanel forecast = screen.getTopBar().getPanel();
        assertTrue(forecast.isVisible());
        assertEquals(header.getHeight(), forecast.getY(), 0);
        TimeBar timeBar = screen.getTimeBarController().getTimeBar();
        assertTrue(timeBar.isVisible());
        // The time bar's y is the floored sum: a 147 px header plus a 120.5 px forecast puts the
        // bar at 267.
        float timeBarY = (float) Math.floor(header.getHeight() + forecast.getHeight());
        assertEquals(timeBarY, timeBar.getY(), 0);

        // the inspector folder a margin (4 dp) under the time bar, as wide as the screen; the HUD
        // layer reaches at least to its bottom
        InspectorFolder folder = screen.getExpandable().getFolder();
        assertNotNull("the folder is built on the first layout", folder);
        assertSame(screen.getHeaderPanel(), folder.parent);
        assertEquals(480, folder.getWidth(), 0);
        // The folder's y is not floored, so a half-pixel tolerance is allowed; with s = 3 it is
        // the three heights plus 12 px.
        assertEquals(header.getHeight() + forecast.getHeight() + timeBar.getHeight() + 4 * s, folder.getY(), 0.5f);
        // The header panel has to cover the folder's bottom edge, give or take the same half
        // pixel.
        assertTrue(screen.getHeaderPanel().getHeight() >= folder.getY() + folder.getHeight() - 0.5f);

        // the info bar along the bottom (22 dp); the scene fills the height above it
        float barHeight = 22 * s;
        assertEquals(0, yoStage.getY(), 0);
        assertEquals(480, yoStage.getWidth(), 0);
        assertEquals((int) (800 - barHeight), yoStage.getHeight(), 0);
        // The disclosure y is truncated to an int (273 * 3 = 819), while the screen top y below is
        // compared unrounded (200 * 3 = 600).
        assertEquals((int) (273 * s), yoStage.getHudDisclosureY());
        assertEquals(200 * s, yoStage.getStageModel().getScreenTopY(), 0);

        // closed by the user, the info bar goes and the scene takes the whole height
        app.onGl(() -> {
            HostPreferences.setInfoBarClosed(true);
            // Changing the preference does not lay the screen out again by itself; invalidate
            // followed by validate forces a new layout that reads it.
            screen.invalidate();
            screen.validate();
            return null;
        });
        assertEquals(800, yoStage.getHeight(), 0);
        assertEquals(0, yoStage.getY(), 0);

        // a tap on tomorrow's forecast day moves the moment to that day's noon
        TestApp.passTime(() -> app.onGlNow(() -> forecast.getCells().size()) > 1, 50);
        ForecastPanel.DayCell tomorrow = app.onGl(() -> forecast.getCells().get(1));
        app.onGl(() -> {
            // The stage dispatches events in global coordinates, so the point (10, 10) inside the
            // cell is converted first.
            Point2 p = tomorrow.localToGlobal(new Point2(10, 10));
            long t = System.currentTimeMillis();
            ThreadStage stage = (ThreadStage) app.getStageHolder().getStage();
            // A down and an up at the same point, 50 ms apart, count as one tap.
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), t);
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), t + 50);
            return null;
        });
        // Noon of the tapped day: the cell's date plus 12 * 3,600,000 ms, which is 43,200,000 ms.
        assertEquals(tomorrow.date + 12 * 3600000L, (long) app.onGl(app.getModel().getMomentModel().moment::getLocalTimeMs));
    }

    @After
    public void dispose() throws Exception {
        // screen is null when the test failed before the controller was built.
        if (screen != null) {
            app.onGl(() -> {
                screen.dispose();
                return null;
            });
        }
        HostPreferences.setInfoBarClosed(false);
        if (app != null) app.dispose();
        // Idling the main looper runs whatever the dispose calls posted, so nothing leaks into the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
