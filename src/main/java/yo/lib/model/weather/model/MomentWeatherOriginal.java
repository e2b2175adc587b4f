/*
 * Mutable record of the origin and state of a moment's weather: source, whether data is present or
 * expired, update time and any error.
 */
package yo.lib.model.weather.model;

import app.core.AppException;

public final class MomentWeatherOriginal implements Cloneable {
    public AppException error;
    public boolean expired;
    public boolean have;
    public String source;
    public long updateTime;

    /**
     * Resets to the empty state: no source, not present, not expired, time 0, no error.
     */
    public final void clear() {
        this.source = null;
        this.have = false;
        this.expired = false;
        this.updateTime = 0;
        this.error = null;
    }

    @Override
    public Object clone() {
        MomentWeatherOriginal momentWeatherOriginal = new MomentWeatherOriginal();
        momentWeatherOriginal.source = this.source;
        momentWeatherOriginal.have = this.have;
        momentWeatherOriginal.expired = this.expired;
        momentWeatherOriginal.updateTime = this.updateTime;
        momentWeatherOriginal.error = this.error;
        return momentWeatherOriginal;
    }
}
