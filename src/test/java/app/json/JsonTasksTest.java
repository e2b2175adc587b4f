/*
 * Tests the JSON tasks under Robolectric: JsonDiskSave and JsonDiskLoad against a temporary
 * folder, and JsonDownloadTask against a MockWebServer that replies with an object, an array, a
 * failure result and an error body. Every task goes through runToFinish, which starts it and pumps
 * the main looper until the task reports finished. setUp initializes the process-wide system
 * context once and fixes both locales to English.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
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
import rs.lib.util.FileUtils;
import task.Task2;

@RunWith(RobolectricTestRunner.class)
public class JsonTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        if (!RsSystemContext.isInitialized()) {
            RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        }
        LocaleManager.setSystemLocale("en");
        LocaleManager.setLocale("en");
    }

    @Test
    public void saveReplacesFileAtomicallyAndLoadReadsItBack() throws Exception {
        File file = new File(tmp.getRoot(), "locations.json");
        // The file already exists with other content, so the test shows that the save replaces it
        // rather than merging into it.
        write(file, "{\"old\":true}");

        JsonDiskSave save = new JsonDiskSave(file.getPath(), new JSONObject("{\"city\":\"Zürich\",\"temp\":-3}"));
        runToFinish(save);
        assertTrue(save.isSuccess());
        // No .newFile or .oldFile may be left next to the target after a successful save.
        assertFalse(new File(file.getPath() + ".newFile").exists());
        assertFalse(new File(file.getPath() + ".oldFile").exists());

        JsonDiskLoad load = new JsonDiskLoad(file);
        boolean[] finishedOnMain = {false};
        // Records which thread the finish callback runs on; the test requires the main looper's.
        load.onFinishCallback = e -> finishedOnMain[0] = Looper.getMainLooper().isCurrentThread();
        runToFinish(load);
        assertTrue(load.isSuccess());
        assertTrue(finishedOnMain[0]);
        assertEquals("Zürich", load.getJson().getString("city"));
        assertEquals(-3, load.getJson().getInt("temp"));
        // The key from the old content is gone, so the load read the new file and not a merge.
        assertFalse(load.getJson().has("old"));

        // A broken file ends the load with an error and no json.
        write(file, "{\"city\":");
        JsonDiskLoad broken = new JsonDiskLoad(file);
        runToFinish(broken);
        // A parse failure ends with the error id error and leaves getJson null, not a partial
        // object.
        assertEquals("error", broken.getError().getId());
        assertNull(broken.getJson());
    }

    @Test
    public void downloadParsesReplyAndDetectsServerErrors() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"temp\":5}"));
        // Replies are served in request order, so each download below gets the next one.
        server.enqueue(new MockResponse().setBody("[{\"temp\":6}]"));
        // A result of failure makes the reply an error even though it is valid JSON that carries
        // data.
        server.enqueue(new MockResponse().setBody("{\"result\":\"failure\",\"temp\":7}"));
        // The $t text of the error object becomes the error's details.
        server.enqueue(new MockResponse().setBody("{\"error\":{\"$t\":\"quota exceeded\"}}"));
        server.start();
        try {
            JsonDownloadTask object = download(server.url("/object").toString());
            assertTrue(object.isSuccess());
            assertEquals(5, object.getJson().getInt("temp"));

            JsonDownloadTask array = download(server.url("/array").toString());
            assertTrue(array.isSuccess());
            // A top-level array is read through getJsonArray, not getJson.
            assertEquals(6, array.getJsonArray().getJSONObject(0).getInt("temp"));

            JsonDownloadTask failure = download(server.url("/failure").toString());
            assertFalse(failure.isSuccess());
            assertEquals("error", failure.getError().getId());

            JsonDownloadTask error = download(server.url("/error").toString());
            assertFalse(error.isSuccess());
            assertEquals("quota exceeded", error.getError().getDetails());
        } finally {
            server.shutdown();
        }
    }

    private static JsonDownloadTask download(String url) {
        JsonDownloadTask task = new JsonDownloadTask(url);
        runToFinish(task);
        return task;
    }

    /**
     * Callbacks posted to the main looper run only when the test idles it, so the loop pumps it
     * between checks until the 5 s deadline.
     */
    private static void runToFinish(Task2 task) {
        task.start();
        BooleanSupplier finished = task::isFinished;
        long deadline = System.currentTimeMillis() + 5000;
        while (!finished.getAsBoolean()) {
            // The failure message names the task through its toString.
            if (System.currentTimeMillis() > deadline) fail("task did not finish: " + task);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that runToFinish need not declare InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        // FileWriter uses the platform's default charset; the texts written here are plain ASCII.
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }
}
