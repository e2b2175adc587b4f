/*
 * Three plain mutable flags, each false until code that reports a weather change sets it.
 */
package yo.lib.model.location.weather;

/**
 * Which weather of a location changed.
 */
public final class LocationWeatherDelta {
    public boolean all;
    public boolean current;
    public boolean forecast;
}
