/*
 * Plain flags, all false until a change is recorded in them.
 */
package yo.lib.model.location;

/**
 * What changed in a LocationInfo.
 */
public final class LocationInfoDelta {
    public boolean all;
    public boolean stationInfo;
    public boolean server;
    public boolean landscape;
}
