/*
 * Sets up the device side before the host load. It chooses the pure_android monitor, points
 * YoServer at the StandInServer URL, grants fine location and stores a last known network location
 * at latitude 51.5, longitude -0.12. Then it loads the host, turns geo location on and polls until
 * the geo location info takes the id "gn:2643743". The monitor, cast to GoogleGeoLocationMonitor,
 * must also list that id among its visited ids.
 */
package yo.host.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.Host;
import yo.host.HostLoad;
import yo.host.settings.DeviceCheck;
import yo.lib.model.StandInServer;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.HostLoad.waitFor;

/**
 * A fix of the device's Android location service reaches the geo location monitor, which downloads
 * the info of the place there from the server and makes it the geo location.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void androidFixDownloadsGeoLocationInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The plain Android location path: there are no Google Play services here.
        DeviceCheck.setGeoLocationMonitor("pure_android");
        // YoServer is set up directly here rather than through the server URL preference.
        YoServer.instantiate(server.url);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager androidLm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        // This last known location is the only one supplied, so it must be the reading the monitor
        // passes on to the server lookup.
        shadowOf(androidLm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        Host host = HostLoad.load();

        yo.lib.model.location.LocationManager lm = host.getModel().getLocationManager();
        // Geo location is enabled only after the load, so the lookup starts here.
        lm.setGeoLocationEnabled(true);
        GeoLocationInfo geo = lm.getGeoLocationInfo();
        waitFor(() -> "gn:2643743".equals(geo.getLocationId()));
        assertEquals("gn:2643743", geo.getLocationId());
        // A tolerance of 0.01 around the 51.5 that was set.
        assertEquals(51.5, geo.getLatitude(), 0.01);
        // The cast throws ClassCastException if the monitor the load installed is of another type.
        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) lm.getGeoLocationMonitor();
        assertTrue(monitor.getVisitedLocationIds().contains("gn:2643743"));
    }
}
