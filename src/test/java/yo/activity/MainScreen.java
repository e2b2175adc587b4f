/*
 * Starts MainActivity under Robolectric for the activity tests and drives it from the test thread.
 * build writes the server URL preference, optionally grants fine location, and runs the activity
 * through setup. start then pumps the main looper with waitFor until the current fragment is a
 * MainFragment whose app is ready. onGl hands work to the App's thread controller and blocks until
 * that work has run, so GL-side state is read on the thread that owns it. build must come before
 * start, and the preference is written before setup so that it is already there when the activity
 * starts.
 */
package yo.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import app.core2.App;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the program starts it for the tests of its jobs: MainActivity with a launch
 * intent against the stand-in server, until its MainFragment reports the app ready.
 */
final class MainScreen {
    private MainScreen() {
    }

    /**
     * The server's URL as the host's setting, then MainActivity built with the intent and set up.
     * With grantLocation the location permission is granted, so no onboarding runs (the
     * onboarding's tests start without it).
     */
    static ActivityController<MainActivity> build(String serverUrl, Intent intent, boolean grantLocation) {
        Application app = RuntimeEnvironment.getApplication();
        // apply() updates the in-memory preferences at once, so the activity built on the next
        // lines already reads this URL.
        HostPreferences.getPreferences().edit().putString("server_url", serverUrl).apply();
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Starts the main screen and waits until its app is ready (host load, stage, home location).
     */
    static MainFragment start(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity activity = controller.get();
        // fragment() is called again on every check because the current fragment can change
        // between looper turns. The null test keeps isAppReady off a missing fragment.
        waitFor(() -> fragment(activity) != null && fragment(activity).isAppReady());
        // waitFor returns quietly after 60 s whether or not the condition held, so this assertion
        // is what turns a timeout into a failure.
        assertTrue("main screen ready", fragment(activity) != null && fragment(activity).isAppReady());
        return fragment(activity);
    }

    static MainFragment fragment(MainActivity activity) {
        // Yields null when there is no current fragment (instanceof is false for null) or when it
        // is of another type.
        return activity.getCurrentFragment() instanceof MainFragment ? (MainFragment) activity.getCurrentFragment() : null;
    }

    /**
     * Lets the main looper and the clock run until the condition holds, at most 60 s (a loaded machine starts slowly).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, independent of the Robolectric clock that idleFor
        // advances.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 50 ms, running the tasks that fall
            // due, then sleeps 10 ms of real time so that other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the call on the App's GL thread.
     */
    static <T> T onGl(App app, Callable<T> call) throws Exception {
        // The FutureTask keeps the call's result or exception, and get() below returns the value
        // or rethrows the failure inside an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        app.getThreadController().postTask(task::run);
        // Polls with HostLoad.waitFor, which idles the main looper, so a GL task that needs the
        // main thread can still finish.
        HostLoad.waitFor(task::isDone);
        return task.get();
    }
}
