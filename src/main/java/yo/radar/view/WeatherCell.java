/*
 * A mutable holder of one cell's drawable id; isEmpty checks for the zero id.
 */
package yo.radar.view;

/**
 * One cell of the weather row under the radar timeline: a weather icon's drawable id, 0 for none.
 */
public final class WeatherCell {
    public int icon;

    public boolean isEmpty() {
        return icon == 0;
    }
}
