/*
 * Drives RadarActivity under Robolectric from one intent built by radarIntent, against a
 * StandInServer that the class shares through a ClassRule. RadarRetryTest reuses the helpers:
 * radarIntent fills the extras, mapOf gets the GoogleMap from the map fragment, runUntil pumps the
 * main looper until asynchronous loading shows, and shownOverlay picks the frame on display. The
 * single test takes one activity through its whole life, so the order of its steps matters: the
 * timeline must exist before tiles are checked, and destroy comes last.
 */
package yo.radar;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.radar.model.util.ZoomUtils;
import map.model.LatLngBounds2;
import map.model.LatLng2;
import yo.app.R;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.radar.icon.CheckerDrawable;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.WeatherCellsBar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar screen opened with the extras the main screen's openRadar sends, against the
 * radar API of the stand-in server, on the Google Maps stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * The server starts once for the class, and its url goes both to HostLoad.load and into the
     * intent's base URL, so the host and the radar use the same server.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * The intent openRadar makes for the home location (a European place: the EU radar layer).
     */
    static Intent radarIntent(Host host, String serverUrl, String login) {
        // The location is built on the location manager of the host passed in and selected to the
        // home id; it supplies the coordinates and the resolved id below.
        Location home = new Location(host.getModel().getLocationManager(), "radar-test");
        home.select("#home");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RadarActivity.class);
        intent.putExtra("extra_lat", home.getMainInfo().getEarthPosition().getLatitude());
        intent.putExtra("extra_long", home.getMainInfo().getEarthPosition().getLongitude());
        intent.putExtra("extra_loc_cat", "eu");
        intent.putExtra("extra_api", 1);
        // The radar reads from the server's /radar/ path; the network id carries the login, and
        // RadarRetryTest passes an empty one here to get a refused request.
        intent.putExtra("extra_base_url", serverUrl + "/radar/");
        intent.putExtra("extra_network_id", login);
        // The password is fixed, so the login is the only extra that differs between the tests.
        intent.putExtra("extra_content_provider_id", "radar-password");
        intent.putExtra("extra_resolved_location_id", home.getMainResolvedId());
        return intent;
    }

    /**
     * Lets the main looper run, its clock moving on, until the condition holds (at most 20 s).
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. Each pass moves the looper clock 20 ms
        // and sleeps 5 ms of real time so that background loads can post their results. There are
        // at most about 20000 / 5 = 4000 passes, so the looper clock can move up to about 80 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // "in time" instead of returning silently.
        assertTrue("in time", condition.getAsBoolean());
    }

    static GoogleMap mapOf(RadarActivity activity) {
        // The one-element array lets the callback store the map. The idle runs whatever the
        // callback waits on before the array is read, and null comes back if the callback has not
        // run.
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = {null};
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static TileOverlay shownOverlay(GoogleMap map) {
        // Returns the first visible overlay, or null when none is visible. Callers dereference the
        // result, so a null would throw inside the runUntil condition.
        return map.getTileOverlays().stream().filter(TileOverlay::isVisible).findFirst().orElse(null);
    }

    @Test
    public void radarShowsTheTimelineAndTilesOfTheVisibleRegionAndPlays() throws Exception {
        Host host = HostLoad.load(server.url);
        Intent intent = radarIntent(host, server.url, "radar-user");
        // setup() runs create, start, resume and visible, so the layout and the map fragment exist
        // before mapOf looks them up.
        org.robolectric.android.controller.ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class, intent).setup();
        RadarActivity activity = controller.get();
        GoogleMap map = mapOf(activity);

        // the map centres on the location, with its marker
        double lat = intent.getDoubleExtra("extra_lat", 0), lng = intent.getDoubleExtra("extra_long", 0);
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(lng, map.getCameraPosition().target.longitude, 1e-9);
        // Zoom 6 is also the level for which the visible tile range is computed below.
        assertEquals(6f, map.getCameraPosition().zoom, 0f);
        assertEquals(1, map.getMarkers().size());
        assertEquals(lat, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        // capabilities load and the timeline is built: one overlay per frame, the LIVE frame shown
        TimeLineSeekBar timeline = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getTimeLineSeekBar();
        // The bottom section becoming visible is the sign that capabilities have loaded and the
        // timeline is built.
        runUntil(() -> activity.findViewById(R.id.bottom_section).getVisibility() == View.VISIBLE);
        int frames = map.getTileOverlays().size();
        assertTrue("frames " + frames, frames > 6);
        // The seek bar has one position per overlay, and progress runs from 0 to max, so max is
        // frames − 1; for example, 10 overlays give max 9.
        assertEquals(frames - 1, timeline.getSeekBarWithLabel().getSeekBar().getMax());
        assertEquals("LIVE", ((TextView) timeline.getSeekBarWithLabel().getChildAt(0)).getText().toString());

        // the shown overlay gets the server's tiles of the visible region, not the placeholders
        com.google.android.gms.maps.model.VisibleRegion region = map.getProjection().getVisibleRegion();
        // Counts the tiles that the visible bounds cover at zoom 6, from an inclusive corner
        // range: x from 30 to 33 and y from 20 to 22 give (33−30+1)·(22−20+1) = 12 tiles.
        ZoomUtils.TileRangeCorners range = ZoomUtils.tileRange(new LatLngBounds2(
                new LatLng2(region.latLngBounds.southwest.latitude, region.latLngBounds.southwest.longitude),
                new LatLng2(region.latLngBounds.northeast.latitude, region.latLngBounds.northeast.longitude)), 6);
        int visibleTiles = (range.second().getX() - range.first().getX() + 1) * (range.second().getY() - range.first().getY() + 1);
        // CheckerDrawable renders the placeholder PNGs; the false variant is the loading image and
        // the true one is the error image, and tiles are compared with them byte for byte.
        byte[] loading = CheckerDrawable.renderIconPng(activity, false);
        byte[] error = CheckerDrawable.renderIconPng(activity, true);
        // Waits until every visible tile is present and holds data other than the loading
        // placeholder. An error placeholder still passes this wait and is rejected in the loop
        // below.
        runUntil(() -> shownOverlay(map).getTiles().size() == visibleTiles
                && shownOverlay(map).getTiles().values().stream().allMatch(t -> t.data != null && !Arrays.equals(t.data, loading)));
        for (Tile tile : shownOverlay(map).getTiles().values()) {
            // Each tile must start with the first four bytes of the PNG signature, which shows it
            // holds actual image data.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(tile.data, 4));
            assertFalse(Arrays.equals(tile.data, error));
        }

        // the weather cells row shows icons from the location's weather
        WeatherCellsBar cells = timeline.getWeatheCellsBar();
        // The cells arrive asynchronously. The check needs only one ImageView with a drawable, so
        // cells without icons are allowed.
        runUntil(() -> cells.getChildCount() > 0);
        boolean icons = false;
        for (int i = 0; i < cells.getChildCount(); i++) {
            icons |= ((ImageView) cells.getChildAt(i)).getDrawable() != null;
        }
        assertTrue("weather icons", icons);

        // play steps through the frames, pause stops
        View play = activity.findViewById(R.id.top_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        // This is the progress at the LIVE frame. Play must move it within runUntil's time, and
        // the second click then pauses.
        int live = timeline.getSeekBarWithLabel().getProgress();
        play.performClick();
        runUntil(() -> timeline.getSeekBarWithLabel().getProgress() != live);
        play.performClick();
        int stopped = timeline.getSeekBarWithLabel().getProgress();
        // Two seconds of looper time with no change show that playback has stopped, not just that
        // it is between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(stopped, timeline.getSeekBarWithLabel().getProgress());

        // zoom in and out
        activity.findViewById(R.id.zoom_in).performClick();
        // Each button changes the zoom by exactly one level: 6 becomes 7, and then two zoom-outs
        // give 5.
        assertEquals(7f, map.getCameraPosition().zoom, 0f);
        activity.findViewById(R.id.zoom_out).performClick();
        activity.findViewById(R.id.zoom_out).performClick();
        assertEquals(5f, map.getCameraPosition().zoom, 0f);

        // the unlimited edition (the host's start sets it) is licensed: no full-version button
        assertEquals(View.GONE, activity.findViewById(R.id.buy_button).getVisibility());
        // Only VISIBLE is ruled out here, so both GONE and INVISIBLE pass.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.retry_button).getVisibility());

        // closing the radar releases the map
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The map object from mapOf outlives the activity, so its overlay list shows whether the
        // radar removed its overlays on destroy.
        assertEquals(0, map.getTileOverlays().size());
    }
}
