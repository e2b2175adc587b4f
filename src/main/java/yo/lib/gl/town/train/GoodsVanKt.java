/*
 * Shared constants for goods vans: integer colour values, string keys for loads and tank contents,
 * integer type codes, and Point2 positions. Some colour names share a single value. BROWN,
 * FLAT_CAR and WOOD are one number, and BLACK and OIL are another, so these pairs and triples
 * cannot be told apart at runtime.
 */
package yo.lib.gl.town.train;

import engine.display.Point2;

public final class GoodsVanKt {
    public static final int COLOR_BLACK = 4604218;
    public static final int COLOR_BROWN = 7885888;
    public static final int COLOR_BROWN_CONTAINER = 6373435;
    public static final int COLOR_COAL = 2236962;
    public static final int COLOR_FLAT_CAR = 7885888;
    public static final int COLOR_MILK = 16777215;
    public static final int COLOR_OIL = 4604218;
    public static final int COLOR_SAND = 13480021;
    public static final int COLOR_SOFT_BLACK = 89478485;
    public static final int COLOR_WELL = 16768107;
    public static final int COLOR_WOOD = 7885888;
    public static final String LOAD_COAL = "coal";
    public static final String LOAD_EMPTY = "empty";
    public static final String LOAD_SAND = "sand";
    public static final String TANK_MILK = "milk";
    public static final String TANK_OIL = "oil";
    public static final String TANK_WELL = "well";
    /**
     * TYPE_RANDOM is 0, and the three concrete van types follow as 1 to 3.
     */
    public static final int TYPE_OPEN_CONTAINER = 1;
    public static final int TYPE_RANDOM = 0;
    public static final int TYPE_TANK = 2;
    public static final int TYPE_WOOD = 3;

    /**
     * The Point2 fields have no access modifier, so only classes in yo.lib.gl.town.train can read
     * them. Being final fixes only the reference to each Point2.
     */
    static final Point2 COAL_POINT = new Point2(23.75f, -99.9f);

    static final Point2 SAND_POINT = new Point2(23.7f, -97.55f);

    static final Point2 CONTAINER_POINT = new Point2(10.55f, -86.05f);

    static final Point2 TANK_POINT = new Point2(11.65f, -116.25f);

    static final Point2 TANK_CENTER_POINT = new Point2(116.0f, 39.0f);

    static final Point2 FLAT_CAR_POINT = new Point2(11.65f, -47.4f);

    static final Point2 FLAT_CAR_POLES_POINT = new Point2(11.65f, -99.05f);

    static final Point2 WOOD_POINT = new Point2(49.65f, -86.1f);
}
