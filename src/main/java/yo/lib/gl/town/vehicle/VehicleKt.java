/*
 * Vehicle state codes 0 run, 1 stop, 2 exited (LAST_STATE), and an EVENT_STATE string.
 */
package yo.lib.gl.town.vehicle;

public final class VehicleKt {
    public static final String EVENT_STATE = "state";
    public static final int EXITED = 2;
    public static final int LAST_STATE = 2;
    public static final int RUN = 0;
    public static final int STOP = 1;
}
