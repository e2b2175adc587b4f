/*
 * Runs RadarActivity with an empty login so that the first capability load fails, then sets
 * working credentials and presses Retry. The test reuses RadarActivityTest's helpers with its own
 * StandInServer. The edition is set to FREE before the host loads, so the buy-button and
 * play-button checks see the free edition.
 */
package yo.radar;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.settings.Credentials;
import yo.app.R;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.model.HostModel;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.radar.RadarActivityTest.mapOf;
import static yo.radar.RadarActivityTest.radarIntent;
import static yo.radar.RadarActivityTest.runUntil;

/**
 * The radar's error path: a refused login leaves the radar without capabilities, which shows one
 * "Network error" and Retry; Retry loads them once the login is accepted. The free edition is
 * offered the full version and has no play button.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarRetryTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void refusedLoginShowsNetworkErrorAndRetryReloads() throws Exception {
        // Set before HostLoad.load, so the host starts as the free edition.
        HostModel.edition = HostModel.Edition.FREE;
        Host host = HostLoad.load(server.url);
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, radarIntent(host, server.url, "")).setup().get();
        GoogleMap map = mapOf(activity);

        Button buy = activity.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Get Full Version", buy.getText().toString());

        View retry = activity.findViewById(R.id.retry_button);
        // Retry becoming visible marks the failed load; the extra idle lets the toast post before
        // it is read.
        runUntil(() -> retry.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        // Exactly one toast, so the failure is reported once and not once per attempt.
        assertEquals(1, ShadowToast.shownToastCount());
        // Without capabilities there are no frames, so there are no overlays.
        assertEquals(0, map.getTileOverlays().size());

        // The credentials change before the click, so the reload that Retry starts carries the
        // accepted login.
        Credentials.INSTANCE.setCredentials(null, "radar-user", "radar-password");
        retry.performClick();
        runUntil(() -> activity.findViewById(R.id.bottom_section).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(map.getTileOverlays().size() > 6);
        // The free edition has no play button, even with frames loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.top_button).getVisibility());
        // The count is still 1, so the successful reload added no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
