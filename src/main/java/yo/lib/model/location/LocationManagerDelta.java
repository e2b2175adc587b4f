/*
 * Plain flags naming the parts that changed; each starts false until it is set.
 */
package yo.lib.model.location;

/**
 * What changed in the LocationManager.
 */
public final class LocationManagerDelta {
    public boolean all;
    public boolean home;
    public boolean lastGeoLocation;
    public boolean selection;
    public boolean recents;
}
