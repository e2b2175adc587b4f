/*
 * The base of one-shot location lookups: a subclass stores its result with setLocation, and
 * callers such as AndroidLocationRequestTask read getLocation once the task ends. The location
 * stays null when none was set.
 */
package app.core.platform.location;

import android.location.Location;

import task.Task2;

/**
 * Gets one location from the platform; the location is null when the platform has none.
 */
public abstract class LocationTask extends Task2 {
    private Location location;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
