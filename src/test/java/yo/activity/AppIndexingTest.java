/*
 * Launches the main screen with a view link whose referrer extra names the Google app, then checks
 * what reaches Firebase analytics and App Indexing. eventCount is taken before launch, so find
 * only sees events logged by this run. FirebaseAppIndex keeps indexed pages by url, and
 * FirebaseUserActions keeps the running actions. After each selection through the LocationManager,
 * the test waits, because the change reaches the indexer later. It then checks that stopping the
 * screen ends the view action and starting it again restarts the same one.
 */
package yo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import yo.host.Host;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static yo.activity.MainScreen.waitFor;

/**
 * The main screen indexes the selected location (Firebase App Indexing: the document and the
 * running view action) and sends its analytics: the launch statistics at app-ready and the visit
 * of an external link from the Google app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppIndexingTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void indexesTheSelectedLocationAndSendsAnalytics() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Events from earlier tests stay in the shared list; this count is skipped by find.
        int eventCount = analytics.events.size();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forecast.example/weather?location_id=3143244"))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.google.android.googlequicksearchbox"));
        ActivityController<MainActivity> controller = MainScreen.build(server.url, link, true);
        MainScreen.start(controller);

        // Analytics: the launch statistics and the link's visit from the Google app.
        waitFor(() -> find(analytics, eventCount, "external_link_visit") != null);
        // The referrer's package is reported as the source "Google app".
        assertEquals("Google app", find(analytics, eventCount, "external_link_visit").getString("source"));
        assertNotNull(find(analytics, eventCount, "geo_location"));
        assertNotNull(find(analytics, eventCount, "sound_on"));
        // The parameter is compared as the string "false".
        assertEquals("false", find(analytics, eventCount, "alarm_clock_enabled").getString("enabled"));
        assertNotNull(analytics.userProperties.get("launch_count"));

        // Selecting a location indexes it: its page and the running view action; the home is
        // indexed as the plain weather page. The link's location (Oslo) is known from the start.
        // The selection's change reaches the indexer on a later turn of the main looper.
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        List<Action> running = FirebaseUserActions.getInstance().running;
        // The selection takes effect at apply; until then nothing reaches the indexer.
        locationManager.selectLocation("#home", true);
        locationManager.apply();
        String home = "http://forecast.example/weather.php";
        // Exactly one running action: selecting a location replaces the previous action rather
        // than adding to it.
        waitFor(() -> running.size() == 1 && home.equals(running.get(0).url));
        assertEquals(home, running.get(0).url);
        assertEquals("Weather", FirebaseAppIndex.getInstance().indexed.get(home).name);
        locationManager.selectLocation("3143244", true);
        locationManager.apply();
        // Waits until the single running action is no longer the home's page.
        waitFor(() -> running.size() == 1 && !home.equals(running.get(0).url));
        String url = indexedUrl("3143244");
        assertNotNull(url);
        Indexable page = FirebaseAppIndex.getInstance().indexed.get(url);
        assertTrue(page.name, page.name.startsWith("Weather Oslo"));
        assertEquals(1, running.size());
        assertEquals(url, running.get(0).url);

        // Stopped, the main screen ends its view action.
        controller.pause().stop();
        // Read without waiting: the action is already ended when stop returns.
        assertTrue(FirebaseUserActions.getInstance().running.isEmpty());

        // Started again, it starts the view action of the same location again.
        controller.start().resume();
        waitFor(() -> running.size() == 1);
        assertEquals(url, running.get(0).url);
    }

    /**
     * Returns the first indexed key, in the map's iteration order, that has the location prefix
     * and ends with the id; null when there is none.
     */
    private static String indexedUrl(String locationId) {
        for (String url : FirebaseAppIndex.getInstance().indexed.keySet()) {
            if (url.startsWith("http://forecast.example/weather.php?location_id=") && url.endsWith(locationId)) return url;
        }
        return null;
    }

    /**
     * The parameters of the first event of the name logged after the first skipped events.
     */
    private static Bundle find(FirebaseAnalytics analytics, int skip, String name) {
        // Locks the list while reading it, since the app may log further events during the waitFor
        // polling.
        synchronized (analytics.events) {
            for (FirebaseAnalytics.Event event : analytics.events.subList(skip, analytics.events.size())) {
                // Missing params become an empty Bundle, so that null is returned only when no
                // such event was logged.
                if (event.name.equals(name)) return event.params == null ? new Bundle() : event.params;
            }
        }
        return null;
    }
}
