package yo.host;

import android.os.Looper;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the application creates the host, a load request runs the host load task and
 * the host then has its model, its servers and the home location selected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class HostStartTest {
    @Test
    public void loadGivesModelServersAndHome() throws Exception {
        Host host = Host.getInstance();
        assertNull(host.initError);
        boolean[] loaded = {false};
        host.requestLoad(() -> loaded[0] = true);
        long end = System.currentTimeMillis() + 15000;
        while (!loaded[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(loaded[0]);
        assertTrue(host.isWorkFinished());

        LocationManager lm = host.getModel().getLocationManager();
        assertEquals("#home", lm.getSelectedId());
        assertNotNull(LocationInfoCollection.geti().get(lm.resolveHomeId()));
        assertNotNull(YoServer.geti().getParams().get("cid"));
    }
}
