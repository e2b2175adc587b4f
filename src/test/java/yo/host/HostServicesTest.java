/*
 * Loads the host once, without a server URL, and then checks from the test thread the global
 * objects the load leaves set: the shared client's cache, Facebook SDK initialisation, Picasso,
 * the store URL in ServerConfig, the update helper and DevTools. It ends by checking that
 * AppConfig.log delivers its message to a log signal listener before returning.
 */
package yo.host;


import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppConfig;
import app.event.Event;
import engine.core.ServerConfig;
import engine.debug.DevTools;
import s.a.download.DownloadLoader;
import yo.host.model.HostModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The host services that the load starts: the HTTP disk cache on the shared client, Facebook's app
 * events logger, Picasso's singleton, the store link, the dev tools and the log signal.
 */
@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {
    @Test
    public void loadStartsHostServices() throws Exception {
        // Host.getInstance() already returns the host the Application created, so its initError
        // can be checked before any load.
        assertNull(Host.getInstance().initError);
        Host host = HostLoad.load();

        assertNotNull(DownloadLoader.getSharedHttpClient().cache());
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(host.eventLogger);
        assertNotNull(Picasso.get());
        assertEquals(HostModel.getStoreUrl(), ServerConfig.getInstance().storeUrl);
        // The host forces the unlimited edition, so the store's licence check is not started.
        assertNull(host.getUpdateHelper());
        // A crash-reported build (the host's BETA store type) turns the dev tools on.
        assertTrue(DevTools.enabled);

        String[] line = {null};
        // The cast expects the event target to be the logged string. The array keeps it for the
        // assertion.
        AppConfig.getLogSignal().add((Event e) -> line[0] = (String) e.getTarget());
        AppConfig.log("log signal check");
        assertEquals("log signal check", line[0]);
    }
}
