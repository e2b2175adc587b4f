/*
 * Hands each fix to the host job manager as a location-info download tagged "blid", and reads
 * pending state from that job manager and sends cancels to it. isPending() also needs a recorded
 * fix, so before the first download() it is false.
 */
package yo.host.location;

import android.location.Location;

import yo.host.Host;

public class SingleLocationInfoDownloader extends LocationInfoDownloader {
    protected Location location;

    @Override
    public void download(Location androidLocation, boolean manual) {
        if (androidLocation == null) {
            throw new IllegalStateException("androidLocation is null");
        } else if (this.isPending()) {
            throw new IllegalStateException("BackgroundLocationInfoDownloader is pending");
        } else {
            this.location = androidLocation;
            Host.getInstance().getJobManager().downloadLocationInfo(this.location.getLatitude(), this.location.getLongitude(), "blid");
        }
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public boolean isPending() {
        return Host.getInstance().getJobManager().isLocationInfoDownloadPending() && this.location != null;
    }

    public void cancelDownload() {
        cancel();
    }

    @Override
    public void cancel() {
        Host.getInstance().getJobManager().cancelLocationInfoDownload();
    }
}
