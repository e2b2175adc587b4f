package app.ui.headerlocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import app.core2.App;
import app.core2.PermissionCallback;
import app.i18n.LocaleManager;
import app.sprite.ThreadStage;
import engine.display.Point2;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;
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

    private App app;

    static class MainScreenApp extends App {
        MainScreenApp(Context context) {
            super(context, "app");
        }

        @Override
        public void requestPermissions(String[] perms, PermissionCallback callback) {
            callback.onResult(new int[perms.length]);
        }

        @Override
        public void handleRequestCode(int requestCode) {
        }

        @Override
        public void checkPermissions(PermissionCallback callback) {
        }

        @Override
        protected void onContentReady() {
        }
    }

    @After
    public void dispose() {
        if (app != null) app.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheLocationNameAndTapOrCentreKeyDispatchesTheAction() throws Exception {
        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("locationId", "3143244");
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        app = new MainScreenApp(activity);
        app.startupParams.parseIntent(intent);
        app.onCreate();
        app.requestPreload(layout);
        app.onStart();
        app.resume();
        HostLoad.waitFor(app::isContentStarted);

        int[] actions = new int[1];
        SearchHintButton button = onGl(() -> {
            SearchHintButton b = new SearchHintButton(app);
            b.setHeight(32);
            b.actionSignal.add(e -> actions[0]++);
            app.getStageHolder().getStage().addChild(b);
            return b;
        });
        // No home location is fixed yet, so the interactive hint asks to search.
        passTime(() -> !"?".equals(onGlNow(() -> button.getTxt().getText())));
        assertEquals(LocaleManager.translate("Tap to search for a location"), onGl(() -> button.getTxt().getText()));
        assertTrue(onGl(button::getWidth) > 0);

        // Not interactive, it shows the selected location's city: the link's Oslo.
        onGl(() -> {
            button.setInteractive(false);
            return null;
        });
        passTime(() -> "Oslo".equals(onGlNow(() -> button.getTxt().getText())));
        assertEquals("Oslo", onGl(() -> button.getTxt().getText()));
        onGl(() -> {
            button.setInteractive(true);
            return null;
        });

        ThreadStage stage = (ThreadStage) app.getStageHolder().getStage();
        onGl(() -> {
            Point2 p = button.localToGlobal(new Point2(button.getWidth() / 2, button.getHeight() / 2));
            long t = System.currentTimeMillis();
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), t);
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), t + 50);
            return null;
        });
        assertEquals(1, actions[0]);

        onGl(() -> {
            button.setFocused(true);
            long t = System.currentTimeMillis();
            stage.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0), t);
            return null;
        });
        assertEquals(2, actions[0]);
    }

    /**
     * Lets the clock run (the frames come every 16 ms) until the condition holds, at most 5 s.
     */
    private static void passTime(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private <T> T onGlNow(Callable<T> call) {
        try {
            return onGl(call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the call on the App's GL thread, where its stage lives.
     */
    private <T> T onGl(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        app.getThreadController().postTask(task::run);
        HostLoad.waitFor(task::isDone);
        return task.get();
    }
}
