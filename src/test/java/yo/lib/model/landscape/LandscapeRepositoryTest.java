/*
 * Seeds the landscape table of OptionsDatabase with one row, then runs the full Host load. It
 * checks that LandscapeInfoCollection holds an info built from that row alongside the default
 * landscape, and that a later change to the info is written back into the same row. Both waits
 * poll while idling the main looper, capped at 15 s and 10 s.
 */
package yo.lib.model.landscape;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host start reads the landscapes' state from the database into LandscapeInfoCollection and
 * then stores each change of a landscape's state back.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeRepositoryTest {
    /**
     * The id in the URL form under which the collection keys the landscape.
     */
    private static final String ID = "http://127.0.0.1/landscape/l/101";

    @Test
    public void hostStartReadsStateAndStoresChanges() throws Exception {
        Host host = Host.getInstance();
        LandscapeDao dao = OptionsDatabase.geti().landscapeDao();
        LandscapeInfoEntity stored = new LandscapeInfoEntity();
        stored.landscapeId = ID;
        stored.isNew = true;
        stored.isNotified = false;
        stored.timestamp = 123;
        // Inserted before requestLoad, so it is there when the host load reads the table.
        dao.insertAll(stored);

        // A one-element array, so the load callback can set the flag from inside the lambda.
        boolean[] loaded = {false};
        host.requestLoad(() -> loaded[0] = true);
        long end = System.currentTimeMillis() + 15000;
        while (!loaded[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(loaded[0]);

        LandscapeInfo info = LandscapeInfoCollection.geti().get(ID);
        assertNotNull(info);
        assertTrue(info.isNew());
        assertFalse(info.isNotified());
        assertEquals(123, info.getTimestamp());
        assertNotNull(LandscapeInfoCollection.geti().get(LandscapeRepository.DEFAULT_LANDSCAPE_ID));

        // The change is stored asynchronously, so the loop below polls the table until the row
        // shows it.
        info.setNotified(true);
        end = System.currentTimeMillis() + 10000;
        LandscapeInfoEntity row = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<LandscapeInfoEntity> rows = dao.getAll();
            // Exactly one row is expected: the change must update the seeded row, not add a second
            // one.
            row = rows.size() == 1 ? rows.get(0) : null;
            if (row != null && row.isNotified) break;
            Thread.sleep(10);
        }
        assertNotNull(row);
        assertTrue(row.isNotified);
        // The fields that were not changed keep their seeded values.
        assertTrue(row.isNew);
        assertEquals(123, row.timestamp);
    }
}
