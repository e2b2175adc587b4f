/*
 * Serves PNG tiles for the debug overlay. The first request for a key draws a red outline and the
 * key's text on a square bitmap of TileSizes.TILE_SIZE, encodes it as PNG and stores the bytes;
 * later requests return the stored bytes. The methods are synchronized, so two threads asking for
 * one tile draw it once; clear drops all tiles.
 */
package app.radar.model.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.settings.TileSizes;
import map.model.tile.TileProvider2;

/**
 * The debug overlay's tiles: each tile's frame and its zoom/x/y, drawn once and kept.
 */
public final class RenderCache implements TileProvider2 {
    private final Map<String, byte[]> tiles = new HashMap<>();

    @Override
    public synchronized byte[] getTile(int x, int y, int zoom) {
        // Tile x 3, y 5 at zoom 4 gives the key "4/3/5", which is also the text drawn on the tile.
        String key = zoom + "/" + x + "/" + y;
        byte[] bytes = tiles.get(key);
        if (bytes == null) {
            Bitmap bitmap = Bitmap.createBitmap(TileSizes.TILE_SIZE, TileSizes.TILE_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            // The outline ends at size - 1 so that its right and bottom edges fall inside the
            // bitmap.
            canvas.drawRect(0, 0, TileSizes.TILE_SIZE - 1, TileSizes.TILE_SIZE - 1, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(24);
            canvas.drawText(key, 8, 32, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bytes = out.toByteArray();
            tiles.put(key, bytes);
        }
        return bytes;
    }

    public synchronized void clear() {
        tiles.clear();
    }
}
