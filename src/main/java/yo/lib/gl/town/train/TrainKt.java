/*
 * State code 3, which Train sets on reaching its preciseStopX.
 */
package yo.lib.gl.town.train;

public final class TrainKt {
    public static final int STATE_STATION_STOP = 3;
}
