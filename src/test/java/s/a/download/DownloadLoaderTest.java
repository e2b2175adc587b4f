/*
 * Checks DownloadLoader against a MockWebServer and a closed local port. It covers a successful
 * body, an HTTP 404, and a refused connection with the network both up and down. The load helper
 * registers for the two result events, starts the loader and pumps the main looper until a result
 * arrives. The test reads the shadow ConnectivityManager's active network to switch between online
 * and offline, and puts it back in finally.
 */
package s.a.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.ServerSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.RsSystemContext;
import app.event.Listener;
import app.i18n.LocaleManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadLoaderTest {
    @Before
    public void setUp() {
        // The system context is initialized only once per JVM. Later tests keep the context of the
        // first test that set it up.
        if (!RsSystemContext.isInitialized()) {
            RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        // Sets the system and app locale to English before each test.
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
    }

    @Test
    public void loadsDataAndReportsHttpAndConnectionErrors() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("forecast"));
        // The mock server answers in queue order: the first request gets the body "forecast" and
        // the second gets a 404.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        String closedPortUrl;
        // Binding port 0 picks a free port. Closing the socket when the try ends leaves that port
        // refusing connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPortUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/forecast";
        }
        // RsSystemContext keeps the context of the test that initialized it, so its
        // ConnectivityManager is the one isNetworkAvailable() asks.
        ConnectivityManager cm = (ConnectivityManager) RsSystemContext.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the finally block can put back the original network whatever the asserts
        // do.
        NetworkInfo network = cm.getActiveNetworkInfo();
        try {
            DownloadLoader ok = new DownloadLoader();
            LoaderEvent complete = load(ok, server.url("/ok").toString());
            assertEquals("onLoaderComplete", complete.getType());
            assertEquals("forecast", new String(ok.getData(), "UTF-8"));

            LoaderEvent notFound = load(new DownloadLoader(), server.url("/missing").toString());
            assertEquals("onLoaderIOError", notFound.getType());
            assertEquals("loadError", notFound.getError().getId());

            // A refused connection is a load error while the network is up, and "no connection"
            // while it is down.
            assertEquals("loadError", load(new DownloadLoader(), closedPortUrl).getError().getId());
            // A null active network makes the loader treat the device as offline, so the same
            // refused connection now reports "noConnection".
            shadowOf(cm).setActiveNetworkInfo(null);
            LoaderEvent offline = load(new DownloadLoader(), closedPortUrl);
            assertEquals("onLoaderIOError", offline.getType());
            assertEquals("noConnection", offline.getError().getId());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
            server.shutdown();
        }
    }

    private static LoaderEvent load(DownloadLoader loader, String url) throws InterruptedException {
        LoaderEvent[] result = {null};
        Listener<LoaderEvent> listener = e -> result[0] = e;
        // One listener catches both outcomes and keeps the last event it was given.
        loader.addEventListener("onLoaderComplete", listener);
        loader.addEventListener("onLoaderIOError", listener);
        loader.setRequestTag("DownloadLoaderTest");
        loader.setLastError(new Exception());
        loader.start2(url);
        long deadline = System.currentTimeMillis() + 5000;
        // The result is delivered through the main looper, so the loop idles it every 5 ms, giving
        // up after 5 seconds.
        while (result[0] == null) {
            if (System.currentTimeMillis() > deadline) fail("no result for " + url);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return result[0];
    }
}
