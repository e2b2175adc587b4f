/*
 * Runs the showcase repository's update task against StandInServer, then checks three things: the
 * showcase stored in OptionsDatabase, a fresh load from that store, and the landscape infos it
 * registers. The system context and the server URL are set up first, because the repository and
 * the task reach both through singletons. The wait loop idles the main looper so posted work can
 * run, and reads the database only once the task has finished.
 */
package yo.lib.model.landscape;

import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.RsSystemContext;
import task.Task2;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.StandInServer;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The showcase check downloads the showcase from the landscape server, stores it in the database
 * and adds its landscapes to LandscapeInfoCollection.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckShowcaseVersionTaskTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void downloadsAndStoresShowcase() throws Exception {
        // The system context persists across tests in the same JVM, so it is initialized only when
        // no earlier test has done so.
        if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        YoServer.instantiate(server.url);

        LandscapeShowcaseRepository repository = YoRepository.geti().getShowcaseRepository();
        Task2 task = repository.requestUpdateTask();
        task.start();
        // A 15 s cap; the loop ends early only when the task has finished and the showcase row has
        // been read back.
        long end = System.currentTimeMillis() + 15000;
        Showcase stored = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (task.isFinished()) {
                stored = OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups();
                if (stored != null) break;
            }
            Thread.sleep(10);
        }
        // The message carries the task's error, so a failed download shows its cause.
        assertTrue("" + task.getError(), task.isSuccess());
        assertNotNull(stored);
        // The version timestamp is stored exactly as the server sent it.
        assertEquals("2026-12-15T12:00:00Z", stored.entity.versionTimestamp);
        assertEquals(3, stored.groups.size());

        // A fresh read of the cache gets the groups' server infos back from the stored JSON.
        Showcase loaded = repository.loadShowcase();
        assertEquals(3, loaded.groups.size());
        assertEquals("Mountains", loaded.findGroupForName("Mountains").serverInfo.name);
        assertEquals(2, loaded.findGroupForName("Mountains").serverInfo.landscapes.size());
        // The repository finds an info by its bare id, while the collection is keyed by the photo
        // landscape's resolved URL, so "101" is resolved before the lookup.
        assertNotNull(repository.getLandscapeInfo("201"));
        assertNotNull(LandscapeInfoCollection.geti().get(LandscapeServer.resolvePhotoLandscapeUrl("101")));
    }
}
