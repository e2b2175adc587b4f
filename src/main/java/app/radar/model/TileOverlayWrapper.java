/*
 * Wraps a map tile overlay and tracks the tiles it holds, keyed by x, y and zoom, to tell when the
 * overlay is empty and when its tile cache must be cleared. Removing a tile while the overlay has
 * been shown marks it for reset, and a later show() makes it visible and clears the cache once.
 */
package app.radar.model;

import java.util.HashMap;
import java.util.Map;

import app.logging.Logger;
import map.model.tile.TileOverlay2;

public final class TileOverlayWrapper {

    private static final String TAG = "YoRadar::TileOverlayWrapper";

    public static final Companion Companion = new Companion();

    private boolean isDirty;
    private boolean shown;
    private boolean needsReset;
    private final TileOverlay2 overlay;
    /**
     * Keys come from Companion.tileKey and ignore frame and layer, so adding params with the same
     * x, y and zoom replaces the earlier entry.
     */
    private final Map<String, RadarTileParams> tiles;

    public TileOverlayWrapper(TileOverlay2 overlay) {
        this.overlay = overlay;
        this.tiles = new HashMap<>();
    }

    public final void removeTile(RadarTileParams tileParams) {
        // Taken before removal; a removal while shown requests a reset whenever some tile was
        // held, even if this key was absent.
        boolean hadTiles = !tiles.isEmpty();
        tiles.remove(Companion.tileKey(tileParams));

        if (tiles.isEmpty() && !isDirty) {
            isDirty = true;
        }

        if (shown && hadTiles) {
            needsReset = true;
        }
    }

    public final void addTile(RadarTileParams params) {
        tiles.put(Companion.tileKey(params), params);

        isDirty = false;
    }

    public final boolean isShown() {
        return shown;
    }

    public final boolean isVisible() {
        return overlay.isVisible();
    }

    public final void remove() {
        // destroy
        overlay.remove();
    }

    public final void reset() {
        Logger.debug(TAG, "reset");

        overlay.clearTileCache();
        needsReset = false;
    }

    public final void show() {
        boolean needResetValue = needsReset;  // snapshot for tracking purpose
        boolean visible = isVisible();
        Logger.debug(TAG, "show: visible=" + visible + ", needsReset=" + needResetValue);
        if (!visible) {
            setVisible(true);
            shown = true;
        }
        // The cache is cleared after visibility is set, and reset() clears the flag so a repeated
        // show() does not clear it again.
        if (needResetValue) {
            reset();
        }
    }

    public final boolean hasTiles() {
        return !tiles.isEmpty();
    }

    public final void setVisible(boolean visible) {
        if (overlay.isVisible() != visible) {
            overlay.setVisible(visible);
        }
    }

    public final boolean isDirty() {
        return isDirty;
    }

    public final void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    public static final class Companion {

        private Companion() {
        }

        public final String tileKey(RadarTileParams tileParams) {
            // For x=3, y=5, zoom=4 the key is "3_5_4".
            return tileParams.getX() + "_" + tileParams.getY() + "_" + tileParams.getZoom();
        }
    }
}
