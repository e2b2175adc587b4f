/*
 * Contract for turning an Android fix into location info: start a download, read the fix, check
 * whether it is pending, and cancel.
 */
package yo.host.location;

import android.location.Location;

public abstract class LocationInfoDownloader {
    public abstract void download(Location location, boolean manual);
    public abstract Location getLocation();
    public abstract boolean isPending();
    public abstract void cancel();
}
