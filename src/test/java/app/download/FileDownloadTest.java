/*
 * Tests FileDownloadTask against a MockWebServer under Robolectric. Two tasks for one URL share
 * one download and get past an HTTP error through a retry decision, and a third task finds the
 * file already on disk. FilePurgeManager holds back a purge until the running file tasks finish.
 * setUp initializes the system context once per process and fixes the locale to English, and each
 * test gets its own server and temporary folder. waitUntil pumps the main looper, because the
 * tasks' callbacks are delivered there.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.RsSystemContext;
import app.i18n.LocaleManager;
import task.CompositeTask;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // RsSystemContext is process-wide, so only the first test to run in the process
        // initializes it.
        if (!RsSystemContext.isInitialized()) {
            RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        // Both the system and the app locale are fixed to English, so the tests don't depend on
        // the machine's settings.
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadsSharedFileAfterRetryAndSkipsExistingOne() throws Exception {
        // Responses are served in order: the first request gets the 404, the retried one gets the
        // body.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("tile-bytes"));
        String url = server.url("/tiles/t1.png").toString();
        File dir = tmp.newFolder("cache");

        // Same URL and folder for both tasks, so the request count below is 2 (the failed try and
        // the retry), not 4.
        FileDownloadTask first = new FileDownloadTask(url, dir);
        FileDownloadTask second = new FileDownloadTask(url, dir);
        first.start();
        second.start();
        // The HTTP error reaches both callers and waits for the user's decision; a retry
        // downloads again through the one shared master task.
        waitUntil(() -> first.getError() != null && second.getError() != null);
        assertEquals("loadError", first.getError().getId());
        assertFalse(first.isFinished());
        // Only the first task's decision is given, yet the second finishes too, since both wait on
        // the same download.
        first.getErrorEvent().getRetryCallback().onDecision(true, true);
        waitUntil(() -> first.isFinished() && second.isFinished());

        File file = new File(dir, "t1.png");
        assertTrue(first.isSuccess() && second.isSuccess());
        assertEquals(file, first.downloadedFile);
        assertEquals(file, second.downloadedFile);
        assertEquals("tile-bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The temporary .download file must be gone once the download has finished.
        assertFalse(new File(dir, "t1.png.download").exists());
        assertEquals(2, server.getRequestCount());

        // A file already in place finishes the next task without a request.
        FileDownloadTask third = new FileDownloadTask(url, dir);
        third.start();
        // No wait here: with the file already present the task succeeds within start itself.
        assertTrue(third.isSuccess());
        assertEquals(file, third.downloadedFile);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void purgeWaitsForRunningFileTasks() throws Exception {
        // The 300 ms header delay keeps the download running while the purge is scheduled.
        server.enqueue(new MockResponse().setBody("tile").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        FileDownloadTask download = new FileDownloadTask(server.url("/tiles/t2.png").toString(), tmp.newFolder());
        download.start();
        FilePurgeManager manager = FilePurgeManager.getInstance();
        manager.addTask(download);
        // Runs the work posted to the main looper before the purge is scheduled.
        ShadowLooper.idleMainLooper();

        CompositeTask purge = new CompositeTask();
        manager.schedulePurge(purge);
        // While a file task runs, the purge is deferred, not started.
        assertFalse(purge.isStarted());
        waitUntil(purge::isFinished);
        assertTrue(download.isSuccess());
        assertTrue(purge.isSuccess());
        // Once the purge has finished the manager holds no purge task, so a later one isn't held
        // behind it.
        assertNull(manager.getPurgeTask());

        // With no file task running, a purge runs at once.
        CompositeTask next = new CompositeTask();
        manager.schedulePurge(next);
        assertTrue(next.isSuccess());
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit of 5 s; the condition is checked before each looper pump, so one that
        // already holds returns at once.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }
}
