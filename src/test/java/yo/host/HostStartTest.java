/*
 * Loads the host against the StandInServer's URL and checks the resulting setup through the
 * location manager, LocationInfoCollection and YoServer. Last, it waits for the home location's
 * current weather through HostLoad.homeWithWeather.
 */
package yo.host;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's start against the stand-in server: the application creates the host, a load request
 * runs the host load task and the host then has its model, its servers (at the stand-in's URL)
 * and the home location selected, whose current weather comes from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void loadGivesModelServersAndHomeWithWeather() throws Exception {
        assertNull(Host.getInstance().initError);
        Host host = HostLoad.load(server.url);
        // The load callback has fired, so the host must report its work finished.
        assertTrue(host.isWorkFinished());

        LocationManager lm = host.getModel().getLocationManager();
        assertEquals("#home", lm.getSelectedId());
        // resolveHomeId gives the concrete id behind "#home", and that location's info must
        // already be in the collection.
        assertNotNull(LocationInfoCollection.geti().get(lm.resolveHomeId()));
        assertNotNull(YoServer.geti().getParams().get("cid"));
        // The script URL is the rule's URL with "/weather" appended, which shows that YoServer
        // took the URL written by HostLoad.load(serverUrl).
        assertEquals(server.url + "/weather", YoServer.geti().getServerScriptUrl());

        Location home = HostLoad.homeWithWeather(host);
        assertTrue(home.weather.current.have());
    }
}
