/*
 * Sits between the map and the shared TileManager. request looks the tile up: it returns early for
 * a pending tile and hands a loaded one straight to the listener; otherwise it stores a loading
 * entry, tells the listener and submits a task from the factory to the request queue. When the
 * task signals, that same entry is updated on the main looper and passed to the listener. The
 * placeholders must be set through feedBytes and restoreBytes before any requests, or the entries
 * get null bytes.
 */
package app.radar.model.tiles;

import android.os.Handler;
import android.os.Looper;

import app.radar.model.RadarTileParams;
import app.radar.model.requests.TileRequest;
import app.tiles.tasks.RequestQueue;
import app.tiles.tasks.TileTaskFactory;
import rs.weather.radar.foreca.model.CapabilitiesData;
import support.core.Environment2;

/**
 * The radar's tiles for the map: the capabilities, the cached tile data and the tile requests.
 * A requested tile is stored as loading, with the loading placeholder as its bytes, until its
 * request finishes; then it holds the loaded bytes, or the error placeholder. The request's
 * listener is told on the main thread.
 */
public final class TileSource {
    private final RequestQueue requestQueue;
    private final TileTaskFactory taskFactory;
    private final TileManager tileManager = TileManager.getInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TileListener listener;
    private CapabilitiesData capabilities;
    private byte[] loadingBytes;
    private byte[] errorBytes;
    /**
     * -1 until the first request.
     */
    private int currentZoom = -1;

    public TileSource(RequestQueue requestQueue, TileTaskFactory taskFactory) {
        this.requestQueue = requestQueue;
        this.taskFactory = taskFactory;
    }

    public void setListener(TileListener listener) {
        this.listener = listener;
    }

    /**
     * The zoom of the latest tile request.
     */
    public int getCurrentZoom() {
        return currentZoom;
    }

    public TileData getTileData(RadarTileParams params) {
        return tileManager.get(params);
    }

    public boolean isAvailable(RadarTileParams params) {
        TileData data = tileManager.get(params);
        // A tile counts as available once it has loaded or failed; a missing or still loading tile
        // does not.
        return data != null && !data.isPending();
    }

    /**
     * Loads the tile unless it is loading or loaded already (a high-res request reloads a tile
     * that was loaded in low resolution); a loaded tile is handed to the listener at once.
     */
    public void request(RadarTileParams params, TileListener tileListener) {
        currentZoom = params.getZoom();
        TileData data = tileManager.get(params);
        if (data != null && data.isPending()) {
            return;
        }
        // A stored high-res tile serves any request, and a stored low-res tile serves a low-res
        // request; a high-res request for a stored low-res tile falls through and reloads it.
        if (data != null && data.state == TileDataState.STATE_LOADED && (data.params.isHighRes() || !params.isHighRes())) {
            tileListener.onTileDataUpdated(data);
            return;
        }
        // The entry holds a new RadarTileParams built from the request's params, not the caller's
        // object.
        TileData loading = new TileData(new RadarTileParams(params), TileDataState.STATE_LOADING, loadingBytes,
                Environment2.currentTimeMillis());
        // Storing the entry first makes it pending, so a repeat request for the same key returns
        // at the pending check until the task ends; any earlier entry for the key is replaced.
        tileManager.put(loading);
        tileListener.onTileLoading(params);
        TileRequest task = taskFactory.createTileTask(params);
        // The signal may fire on a queue thread; posting to the main handler keeps the entry's
        // update and the listener call on the main thread.
        task.signal.add(value -> mainHandler.post(() -> {
            // The very TileData that was stored is updated in place, so the cache sees the result
            // without another put; if the entry was evicted or replaced in the meantime, only the
            // listener sees the update.
            loading.state = task.isSuccess() ? TileDataState.STATE_LOADED : TileDataState.STATE_ERROR;
            // On failure the error placeholder replaces the loading one; the task's own result is
            // used only on success.
            loading.bytes = task.isSuccess() ? task.getResult() : errorBytes;
            loading.time = Environment2.currentTimeMillis();
            tileListener.onTileDataUpdated(loading);
        }));
        // Submitted after the signal listener is added, so the signal cannot fire before the
        // listener is in place.
        requestQueue.submitRequest(task);
    }

    public void remove(RadarTileParams params) {
        tileManager.remove(params);
    }

    public CapabilitiesData capabilities() {
        return capabilities;
    }

    public void setCapabilities(CapabilitiesData capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * The error placeholder: a checkerboard with the retry icon.
     */
    public void feedBytes(byte[] bytes) {
        errorBytes = bytes;
    }

    /**
     * The loading placeholder: a plain checkerboard.
     */
    public void restoreBytes(byte[] bytes) {
        loadingBytes = bytes;
    }

    public void clear() {
        // Only the capabilities are dropped; the cached tiles stay in the shared TileManager.
        capabilities = null;
    }
}
