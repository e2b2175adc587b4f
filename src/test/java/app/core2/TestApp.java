/*
 * Starts the App under Robolectric on a bare activity and drives it the way the main screen would.
 * start stores the server URL in the host preferences, builds the activity, then calls create,
 * preload, start and resume in that order, and blocks until the content has started. Permission
 * requests are answered at once as granted, and permission checks and request codes do nothing.
 * passTime advances the main looper in 100 ms steps, while onGl and onGlNow run a call on the
 * App's thread controller and wait for its result.
 */
package app.core2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import yo.host.HostLoad;
import yo.host.settings.HostPreferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The App as the tests start it on a plain activity, without the main screen's page: permissions
 * are granted, the content's readiness is kept.
 */
public class TestApp extends App {
    /**
     * Set by onContentReady and never reset, so once true it stays true for this instance;
     * volatile so a write from another thread is seen by a test that polls it.
     */
    public volatile boolean contentReady;

    public TestApp(Context context) {
        super(context, "app");
    }

    @Override
    public void requestPermissions(String[] perms, PermissionCallback callback) {
        // A new int array holds only zeros, Android's PERMISSION_GRANTED, so every requested
        // permission is reported granted, synchronously and with one entry per permission; an
        // empty request gets an empty array.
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
        contentReady = true;
    }

    /**
     * The server's URL as the host's setting, then the App on an activity started with the intent,
     * as the main screen starts it (create, preload, start, resume), until its content has started.
     */
    public static TestApp start(String serverUrl, Intent intent) throws Exception {
        // Stored before the App exists, so the App reads this URL when it is created.
        HostPreferences.getPreferences().edit().putString("server_url", serverUrl).apply();
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        TestApp app = new TestApp(activity);
        // Parsed before onCreate so that startup already sees the intent's parameters.
        app.startupParams.parseIntent(intent);
        app.onCreate();
        app.requestPreload(layout);
        app.onStart();
        app.resume();
        // The assertion below fails the test if the wait returned without the content having
        // started.
        HostLoad.waitFor(app::isContentStarted);
        assertTrue("content started", app.isContentStarted());
        return app;
    }

    /**
     * Lets the clock run (the frames come every 16 ms) until the condition holds, at most steps
     * tenths of a second.
     */
    public static void passTime(BooleanSupplier condition, int steps) throws InterruptedException {
        // The condition is checked before each step, so one that already holds costs no time, and
        // steps 0 runs nothing; steps 30 lets at most 3 s of looper time pass.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the other threads time to work between looper steps.
            Thread.sleep(20);
        }
    }

    /**
     * Runs the call on the App's GL thread, where the scene, its HUD and the App's location live.
     */
    public <T> T onGl(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // The FutureTask keeps the call's result or exception; get then rethrows a failure wrapped
        // in ExecutionException.
        getThreadController().postTask(task::run);
        HostLoad.waitFor(task::isDone);
        return task.get();
    }

    /**
     * Same as onGl for callers that can't throw checked exceptions: any failure, the call's own
     * included, comes back as IllegalStateException.
     */
    public <T> T onGlNow(Callable<T> call) {
        try {
            return onGl(call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
