/*
 * A Request for the tile that params describes, fixed at construction; the subclass's execute
 * stores the PNG bytes with setResult, and getResult is null until then.
 */
package app.radar.model.requests;

import app.radar.model.RadarTileParams;

/**
 * Loads one tile's PNG bytes; the result is null or empty when the tile could not be had.
 */
public abstract class TileRequest extends Request {
    public final RadarTileParams params;
    private byte[] result;

    public TileRequest(RadarTileParams params) {
        this.params = params;
    }

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }
}
