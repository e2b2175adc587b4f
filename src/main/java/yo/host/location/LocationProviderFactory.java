/*
 * Chooses the location provider by id: "pure_android" gives the plain Android monitor, and every
 * other id, null included, gives the Play services provider.
 */
package yo.host.location;

import android.content.Context;

import app.core.platform.location.LocationProvider;
import app.location2.PureAndroidLocationMonitor;

public final class LocationProviderFactory {

    public final LocationProvider createLocationProvider(Context context, String id) {
        if ("pure_android".equals(id)) {
            return new PureAndroidLocationMonitor(context);
        } else {
            return new GmsLocationProvider(context);
        }
    }
}
