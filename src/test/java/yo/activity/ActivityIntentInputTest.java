package yo.activity;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s.a.i0.time.DateUtils;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;
import yo.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The launch intents' input (J4) after the host load: geoname JSON, a weather link, a file or
 * content uri and the extras name the location and moment the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityIntentInputTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Before
    public void load() throws Exception {
        HostLoad.load(server.url);
    }

    private static ActivityIntentInput parse(Intent intent) throws ActivityInputException {
        ActivityIntentInput input = new ActivityIntentInput();
        input.parseIntent(intent);
        return input;
    }

    private static Intent view(String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
    }

    @Test
    public void launchIntentsNameTheLocationAndMoment() throws Exception {
        ActivityIntentInput plain = parse(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertNull(plain.locationId);
        assertTrue(plain.homeRequested);

        assertEquals("2643743", parse(view("{\"geoname_id\":\"2643743\"}")).locationId);
        assertEquals("2643743", parse(view("http://h/weather?location_id=2643743")).locationId);
        // Only plain http weather pages name a location; other links are not ours.
        ActivityIntentInput https = parse(view("https://h/weather?location_id=2643743"));
        assertNull(https.locationId);
        assertNull(https.uri);

        ActivityIntentInput file = parse(view("file:///sdcard/landscape.yla"));
        assertEquals(Uri.parse("file:///sdcard/landscape.yla"), file.uri);
        assertFalse(file.homeRequested);
        // A content uri that is neither a picture nor a landscape file is not taken.
        assertNull(parse(view("content://missing.provider/notes.txt")).uri);

        ActivityIntentInput extras = parse(new Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2640729")
                .putExtra("date", "2026-07-01").putExtra("time", "2026-07-01T18:30"));
        assertEquals("gn:2640729", extras.locationId);
        assertEquals(DateUtils.parse("2026-07-01"), extras.date);
        assertEquals(DateUtils.parse("2026-07-01T18:30"), extras.time);
        assertFalse(extras.date == 0 || extras.homeRequested);

        // A notification about the home location asks for "#home", and so for home.
        String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
        ActivityIntentInput notification = parse(new Intent(Intent.ACTION_MAIN).addCategory("rain_notification")
                .putExtra("locationId", homeId));
        assertEquals("#home", notification.locationId);
        assertTrue(notification.homeRequested);
    }
}
