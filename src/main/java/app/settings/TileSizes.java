package app.settings;

public final class TileSizes {

    /**
     * The small tile size is derived from this value; 256 gives 64.
     */
    private static int BASE_TILE_SIZE = 256;

    /**
     * Size of radar tile, big version.
     */
    public static int TILE_SIZE = BASE_TILE_SIZE;

    /**
     * Size of radar tile, small version.
     */
    public static int TILE_SIZE_SMALL = TILE_SIZE / 4;

    private TileSizes() {
    }
}
