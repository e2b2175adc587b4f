/*
 * Flags that a change event carries. The booleans start false and weather starts null until a
 * change is recorded here.
 */
package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location: the location switched to another id, its info, its home or its
 * weather.
 */
public final class LocationDelta {
    public boolean all;
    public boolean switched;
    public boolean info;
    public boolean home;
    public LocationWeatherDelta weather;
}
