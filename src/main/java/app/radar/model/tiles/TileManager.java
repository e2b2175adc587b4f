/*
 * Keeps one shared map from a string key to TileData, in insertion order, with every method
 * synchronized on the instance. setCurrentTime both records the time and evicts tiles older than
 * maxAge, so eviction happens only when the time is set; maxAge starts at Long.MAX_VALUE, which
 * keeps every tile. Filters collect between resets, and dispose applies them and then clears them.
 */
package app.radar.model.tiles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.radar.model.RadarTileParams;

/**
 * The process-wide radar tile cache, kept between radar screens: tiles by position, zoom, time and
 * layer. Tiles stored more than maxAge before the current time are dropped; on dispose the filters
 * decide which tiles stay.
 */
public final class TileManager {
    private static TileManager instance;

    private final Map<String, TileData> tiles = new LinkedHashMap<>();
    private final List<TileFilter> filters = new ArrayList<>();
    private long maxAge = Long.MAX_VALUE;
    private long currentTime;

    public static synchronized TileManager getInstance() {
        if (instance == null) {
            instance = new TileManager();
        }
        return instance;
    }

    public static String keyFor(RadarTileParams params) {
        // x 3, y 5, zoom 4, timestamp 1000 and layer radar give "3_5_4_1000_radar"; params that
        // differ only in other fields, such as high resolution, share one key.
        return params.getX() + "_" + params.getY() + "_" + params.getZoom() + "_"
                + params.getTimeMoment().getTimestamp() + "_" + params.getApi().getLayerId();
    }

    /**
     * Forgets the filters and the tiles that never finished loading.
     */
    public synchronized void reset() {
        filters.clear();
        // Pending tiles are dropped because TileSource.request skips a pending tile, so a request
        // that never reports back would otherwise block its tile.
        tiles.values().removeIf(TileData::isPending);
    }

    public synchronized void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public synchronized void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
        // A tile goes when the current time minus its time is over maxAge: with maxAge 600000, a
        // tile timed 1000 is kept at 601000 and dropped at 601001.
        tiles.values().removeIf(data -> currentTime - data.time > maxAge);
    }

    public synchronized long currentTime() {
        return currentTime;
    }

    public synchronized int cacheSize() {
        return tiles.size();
    }

    public synchronized void addFilter(TileFilter filter) {
        filters.add(filter);
    }

    public synchronized TileData get(RadarTileParams params) {
        return tiles.get(keyFor(params));
    }

    public synchronized void put(TileData data) {
        tiles.put(keyFor(data.params), data);
    }

    public synchronized void remove(RadarTileParams params) {
        tiles.remove(keyFor(params));
    }

    /**
     * Keeps only the tiles that every filter accepts, then forgets the filters.
     */
    public synchronized void dispose() {
        // With no filters every tile stays; removal goes through the iterator, which allows
        // deleting while iterating the values view.
        for (Iterator<TileData> it = tiles.values().iterator(); it.hasNext(); ) {
            TileData data = it.next();
            for (TileFilter filter : filters) {
                // One rejecting filter is enough to remove the tile, and break skips the remaining
                // filters for it.
                if (!filter.accept(data)) {
                    it.remove();
                    break;
                }
            }
        }
        filters.clear();
    }

    public interface TileFilter {
        boolean accept(TileData tileData);
    }
}
