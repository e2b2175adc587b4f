/*
 * Checks the HUD's search-hint button on a running TestApp that was started with a location link.
 * The button is built on the GL thread through app.onGl. The test polls with TestApp.passTime
 * until the label text settles, then sends a tap and a D-pad centre key through the ThreadStage.
 * Both must bump a counter hooked to actionSignal. Each test disposes the app and drains the main
 * looper afterwards.
 */
package app.ui.headerlocation;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core2.TestApp;
import app.i18n.LocaleManager;
import app.sprite.ThreadStage;
import engine.display.Point2;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search hint of the main screen's HUD on the App's stage, started for a link's location
 * (Oslo): it asks to search while no home is fixed and shows the selected city when it is not
 * interactive; a tap on it, or the D-pad's centre key while it has the focus (TV), dispatches its
 * action (actionSignal, the same signal as onClick).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHintButtonTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private TestApp app;

    @After
    public void dispose() {
        if (app != null) app.dispose();
        // Idling the main looper after dispose runs any work still posted there, so it cannot
        // spill into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheLocationNameAndTapOrCentreKeyDispatchesTheAction() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("locationId", "3143244");
        app = TestApp.start(server.url, intent);

        // A one-element array gives the GL-thread lambda a counter it can change and the test
        // thread can read.
        int[] actions = new int[1];
        SearchHintButton button = app.onGl(() -> {
            SearchHintButton b = new SearchHintButton(app);
            b.setHeight(32);
            b.actionSignal.add(e -> actions[0]++);
            app.getStageHolder().getStage().addChild(b);
            return b;
        });
        // No home location is fixed yet, so the interactive hint asks to search.
        TestApp.passTime(() -> !"?".equals(app.onGlNow(() -> button.getTxt().getText())), 50);
        assertEquals(LocaleManager.translate("Tap to search for a location"), app.onGl(() -> button.getTxt().getText()));
        assertTrue(app.onGl(button::getWidth) > 0);

        // Not interactive, it shows the selected location's city: the link's Oslo.
        app.onGl(() -> {
            // The change is made on the GL thread. The label is then polled until it shows the
            // city of the link's location.
            button.setInteractive(false);
            return null;
        });
        TestApp.passTime(() -> "Oslo".equals(app.onGlNow(() -> button.getTxt().getText())), 50);
        assertEquals("Oslo", app.onGl(() -> button.getTxt().getText()));
        app.onGl(() -> {
            button.setInteractive(true);
            return null;
        });

        ThreadStage stage = (ThreadStage) app.getStageHolder().getStage();
        app.onGl(() -> {
            // The button's centre is turned into stage coordinates, because the stage hit-tests
            // events in global space.
            Point2 p = button.localToGlobal(new Point2(button.getWidth() / 2, button.getHeight() / 2));
            long t = System.currentTimeMillis();
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), t);
            // A down and an up at the same point 50 ms apart make one tap on the button.
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), t + 50);
            return null;
        });
        assertEquals(1, actions[0]);

        app.onGl(() -> {
            // The key goes through the stage, so the button must hold the focus to receive the
            // centre key.
            button.setFocused(true);
            long t = System.currentTimeMillis();
            stage.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0), t);
            return null;
        });
        assertEquals(2, actions[0]);
    }
}
