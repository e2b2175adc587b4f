package yo.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's start: the application creates the host, a load request runs the host load task and
 * the host then has its model, its servers and the home location selected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class HostStartTest {
    @Test
    public void loadGivesModelServersAndHome() throws Exception {
        assertNull(Host.getInstance().initError);
        Host host = HostLoad.load();
        assertTrue(host.isWorkFinished());

        LocationManager lm = host.getModel().getLocationManager();
        assertEquals("#home", lm.getSelectedId());
        assertNotNull(LocationInfoCollection.geti().get(lm.resolveHomeId()));
        assertNotNull(YoServer.geti().getParams().get("cid"));
    }
}
