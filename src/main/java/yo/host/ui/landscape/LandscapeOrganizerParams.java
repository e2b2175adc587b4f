/*
 * Builds the landscape organizer's settings from a launch bundle, filling defaults for missing
 * keys, resolving the location to show, and deciding whether the geolocation home location is in
 * use. fromBundle first reads the plain flags, then resolveLocation looks up the LocationInfo,
 * then the location manager decides useGeoLocation and isNewGeoLocation. differsFrom compares two
 * instances by location id and geolocation use only.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import app.core.AppConfig;
import support.core.DebugFlags;

import yo.host.Host;
import yo.host.settings.UiSettings2;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerParams {
    public static LandscapeOrganizerParams fromBundle(Bundle args) {
        LandscapeOrganizerParams specification = new LandscapeOrganizerParams();
        specification.scrollToLandscape = args.getString("extra_scroll_to_landscape", null);
        specification.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false);
        specification.showNew = args.getBoolean("extra_show_new", false);
        specification.locationId = args.getString("locationId");
        specification.resolvedLocationId = args.getString("resolvedLocationId");
        specification.showDefaultLandscape = args.getBoolean("extra_show_default_landscape", false);
        specification.selectedLandscapeId = args.getString("selectedLandscapeId");
        specification.openEnabled = args.getBoolean("openEnabled", true);
        specification.openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true);
        specification.showGalleryAndCameraDiscovery = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
        // Runs before the geolocation checks below and throws IllegalStateException when no
        // LocationInfo can be found, so fromBundle fails rather than returning params without a
        // location.
        specification.resolveLocation();

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        specification.selectionMode = args.getBoolean("extra_landscape_selection_mode", false);
        // In selection mode useGeoLocation stays false, so the new-geolocation check below is
        // skipped too; otherwise it is true only when the selected id is the home id and
        // geolocation is enabled.
        if (!specification.selectionMode) {
            specification.useGeoLocation = "#home".equals(locationManager.getSelectedId()) && locationManager.isGeoLocationEnabled();
        }
        if (specification.useGeoLocation) {
            String geoLocationId = locationManager.getGeoLocationInfo().getLocationId();
            String cityId = geoLocationId != null ? locationManager.resolveCityId(geoLocationId) : null;
            String lastId = UiSettings2.getLastGeoLocationId();
            // True only when a previous id was stored and differs from the current city: with no
            // stored id the result is false, while a stored id and a null cityId give true.
            specification.isNewGeoLocation = lastId != null && !rs.lib.util.Utils.equalsNullSafe(lastId, cityId);
            AppConfig.log("LandscapeOrganizerParams.init(), lastCityId=" + lastId + ", geoLocationId=" + geoLocationId + ",myIsNewGeoLocation=" + specification.isNewGeoLocation );
        }

        if (DebugFlags.analyticsEnabled) {
            AppConfig.logFormat("LandscapeOrganizerParams", "fromArgs: selectedId=%s, showNew=%b, discovery=%b", specification.selectedLandscapeId, specification.showNew, specification.showGalleryAndCameraDiscovery);
        }
        return specification;
    }

    public LocationInfo locationInfo;
    public boolean openCameraEnabled;
    public boolean useGeoLocation;
    public boolean isNewGeoLocation;
    public boolean scrollToMiddle;
    public String scrollToLandscape;
    public boolean showNew;
    public boolean showDefaultLandscape;
    private String selectedLandscapeId;
    public boolean selectionMode;
    public boolean showGalleryAndCameraDiscovery;
    public String locationId;
    public String resolvedLocationId;
    public boolean openEnabled;

    private void resolveLocation() {
        Crashlytics.setString("this.resolvedLocationId", resolvedLocationId);
        // With no resolved id in the arguments, the manager's selected location is resolved and
        // used; otherwise the given resolvedLocationId is looked up directly. The Crashlytics keys
        // record which ids were used in case the lookup below fails.
        if (resolvedLocationId == null) {
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            String selectedLocationId = locationManager.getSelectedId();
            String resolvedId = locationManager.resolveId(selectedLocationId);
            Crashlytics.setString("selectedLocationId", selectedLocationId);
            Crashlytics.setString("resolvedLocationId", resolvedId);
            locationInfo = LocationInfoCollection.geti().get(resolvedId);
        } else {
            locationInfo = LocationInfoCollection.geti().get(resolvedLocationId);
        }
        if (locationInfo == null) {
            throw new IllegalStateException("LocationInfo is null");
        }

        // When the server info names a city, locationInfo is replaced by the city's entry. If that
        // lookup returns null, the original locationInfo is kept.
        String cityId = locationInfo.getServerInfo().getCityId();
        if (cityId != null) {
            LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
            if (cityInfo != null) {
                locationInfo = cityInfo;
            }
        }
    }

    /**
     * Other fields, such as the selected landscape or scroll options, do not count as a
     * difference; both objects must have locationInfo set, which fromBundle ensures.
     */
    public boolean differsFrom(LandscapeOrganizerParams p) {
       return
           !locationInfo.getId().equals(p.locationInfo.getId()) || useGeoLocation != p.useGeoLocation;
    }

    public String getSelectedLandscapeId() {
        return selectedLandscapeId;
    }
}
