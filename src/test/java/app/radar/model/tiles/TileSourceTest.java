/*
 * Runs a TileSource against the server's radar endpoint, with credentials set and a listener that
 * collects tile updates. A first request answers at once with the loading bytes and fills in from
 * the network later. A repeat request is served from the cache without queueing, and the tile at
 * 64, 24, 6 comes back as an error carrying the error bytes. A separate TileStateRegistry then
 * shows that a loaded state refuses to fall back to loading or error, while low resolution may
 * rise to high.
 */
package app.radar.model.tiles;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.radar.model.RadarLayer;
import app.radar.model.RadarTileParams;
import app.radar.model.TileState;
import app.radar.model.TileStateRegistry;
import app.radar.model.TimelineFrame;
import app.settings.Credentials;
import app.tiles.tasks.RequestQueue;
import app.tiles.tasks.TileTaskFactory;
import app.weather.client.ForecaSession;
import app.weather.client.ForecaWebClient;
import s.a.i0.time.DateUtils;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static yo.host.HostLoad.waitFor;

/**
 * The radar's tiles from the stand-in server's radar API: a loaded tile is cached and answered at
 * once, a tile the server refuses ends in the error placeholder, and a tile's state never falls
 * back from loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class TileSourceTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void loadedTilesAreCachedAndRefusedTilesShowTheErrorPlaceholder() throws Exception {
        HostLoad.load(server.url);
        Credentials.INSTANCE.setCredentials(null, "radar-user", "radar-password");
        RequestQueue queue = new RequestQueue();
        TileSource source = new TileSource(queue, new TileTaskFactory(new ForecaSession(new ForecaWebClient(server.url + "/radar/"))));
        // One-byte markers show which placeholder getTileData returns: restoreBytes gives the
        // loading one and feedBytes the error one, as the assertions below confirm.
        byte[] loadingBytes = {1};
        byte[] errorBytes = {2};
        source.restoreBytes(loadingBytes);
        source.feedBytes(errorBytes);
        TimelineFrame frame = new TimelineFrame(DateUtils.parse("2026-12-14T12:00:00Z"));
        List<TileData> updates = new ArrayList<>();
        TileListener listener = new TileListener() {
            @Override
            public void onTileLoading(RadarTileParams params) {
            }

            @Override
            public void onTileDataUpdated(TileData tileData) {
                updates.add(tileData);
            }
        };

        RadarTileParams tile = new RadarTileParams(18, 24, 6, frame, RadarLayer.FORECA_EU_RADAR);
        source.request(tile, listener);
        // Before the network answers, the loading bytes are already returned and isAvailable is
        // false.
        assertArrayEquals(loadingBytes, source.getTileData(tile).bytes);
        assertFalse(source.isAvailable(tile));
        waitFor(() -> updates.size() == 1);
        TileData loaded = updates.get(0);
        assertEquals(TileDataState.STATE_LOADED, loaded.state);
        // A second byte of 'P' shows that the server's bytes replaced the one-byte placeholder.
        assertEquals('P', loaded.bytes[1]);
        assertTrue(source.isAvailable(tile));

        // A copy of the params must hit the same cache entry: the listener is called at once,
        // making two updates, and nothing is queued.
        source.request(new RadarTileParams(tile), listener);
        assertEquals(2, updates.size());
        assertEquals(0, queue.getPendingCount());

        RadarTileParams outside = new RadarTileParams(64, 24, 6, frame, RadarLayer.FORECA_EU_RADAR);
        source.request(outside, listener);
        waitFor(() -> updates.size() == 3);
        assertEquals(TileDataState.STATE_ERROR, updates.get(2).state);
        assertArrayEquals(errorBytes, source.getTileData(outside).bytes);
        // The TileState derived from the error update is ERROR.
        assertEquals(TileState.ERROR, TileState.Companion.fromTileData(updates.get(2)));

        TileStateRegistry states = new TileStateRegistry();
        states.setState(tile, TileState.LOADED_HIGH_RES);
        // Once a tile is LOADED_HIGH_RES, a move to LOADING or ERROR throws and leaves the state
        // unchanged.
        assertThrows(IllegalStateException.class, () -> states.setState(tile, TileState.LOADING));
        assertThrows(IllegalStateException.class, () -> states.setState(tile, TileState.ERROR));
        assertEquals(TileState.LOADED_HIGH_RES, states.getState(tile));
        // Going from low to high resolution is an allowed step.
        states.setState(outside, TileState.LOADED_LOW_RES);
        states.setState(outside, TileState.LOADED_HIGH_RES);
        assertEquals(TileState.LOADED_HIGH_RES, states.getState(outside));
    }
}
