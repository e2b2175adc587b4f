/*
 * Holds the host's static build settings, such as edition, server names and flags. Each instance
 * also holds the shared managers: options sync, license state, location, landscape storage,
 * widgets and the weather icon picker. init reads landscape data and, when no options migration is
 * pending, location data, then loads options. initYoServers2 creates the shared YoServer with a
 * randomly chosen host name, client parameters and a location server URL. collectLocationIds
 * gathers the location ids the app references and adds each one's city id.
 */
package yo.host.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.core.AppConfig;
import app.core.ParamMap;
import app.core.RsSystemContext;
import support.core.DebugFlags;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.widget.WidgetInfo;
import yo.widget.WidgetManager;
import rs.lib.util.Utils;

public class HostModel {
    public static String[] supportedLanguages = new String[]{"en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt", "fi", "sq", "lv", "el", "ja", "ko", "chs", "cht", "vi", "be"};
    /**
     * Set to UNLIMITED in the static block; isFree, getAppName, getStoreUrl and the migration
     * builder all branch on it.
     */
    public static Edition edition;
    public static String clientName;
    public static String androidServer1;
    public static String androidServer2;
    public static String androidServer3;
    public static String androidServer4;
    public static String betaServer;
    public static String locationServer1;
    public static String locationServer2;
    public static String betaLocationServer;
    public static boolean useTestServer;
    public static boolean enableAnalytics;
    public static boolean debugMode;
    /**
     * Makes init a one-time call per instance; a second call throws.
     */
    private boolean initialized;
    private OptionsManager modelSync;
    private WeatherIconPicker weatherIconPicker;
    private LicenseState configStore;
    private LocationManager locationManager;
    /**
     * Stays null until init creates it, unlike the managers built in the constructor.
     */
    private LandscapeStorage landscapeManager;
    private WidgetManager widgetManager;

    public static String getAppId() {
        return isFree() ? "YOUR_FREE_APP_ID" : "YOUR_APP_ID";
    }

    public static String getStoreUrl() {
        // The store type picks the link scheme and the edition picks the package within it. Every
        // store type other than the two checked, BETA included, uses the last branch.
        if (StoreInfo.storeType == StoreType.SAMSUNG_APPS) {
            return edition == Edition.UNLIMITED ? "samsungapps://ProductDetail/yo.app" : "samsungapps://ProductDetail/yo.app.free";
        } else if (StoreInfo.storeType == StoreType.AMAZON) {
            return edition == Edition.UNLIMITED ? "http://www.amazon.com/gp/mas/dl/android?p=yo.app" : "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free";
        } else {
            return edition == Edition.UNLIMITED ? "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dskypane_free" : "https://play.google.com/store/apps/details?id=yo.app.free";
        }
    }

    public static String getRateUrl() {
        return getStoreUrl();
    }

    public static String getWebsiteUrl() {
        if (useTestServer) {
            return "http://skypane.example";
        } else {
            return StoreInfo.storeType == StoreType.AMAZON ? "http://link.skypane.example/a" : "https://link.skypane.example/b";
        }
    }

    public static String getAppName() {
        return edition == Edition.UNLIMITED ? "SkyPanePro" : "SkyPane";
    }

    /**
     * Chooses the link by store type alone, without the edition check that getStoreUrl makes.
     */
    public static String getStoreLink() {
        if (StoreInfo.storeType == StoreType.SAMSUNG_APPS) {
            return "samsungapps://ProductDetail/yo.app";
        } else {
            return StoreInfo.storeType == StoreType.AMAZON ? "http://www.amazon.com/gp/mas/dl/android?p=yo.app" : "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dskypane_free";
        }
    }

    public static boolean isFree() {
        return edition == Edition.FREE;
    }

    public HostModel() {
        this.weatherIconPicker = new WeatherIconPicker();
        this.modelSync = new OptionsManager(this);
        this.configStore = new LicenseState();
        this.locationManager = new LocationManager();
        this.widgetManager = new WidgetManager();
    }

    private String pickLocationServer() {
        // Each location server is chosen with probability one half.
        return Math.random() < 0.5D ? locationServer1 : locationServer2;
    }

    private String pickServerName() {
        // One random draw is split into quarters: below 0.25 gives androidServer2, below 0.5
        // androidServer3, below 0.75 androidServer4, and anything else androidServer1, so 0.6
        // gives androidServer4.
        double rnd = Math.random();
        String result = androidServer1;
        if (rnd < 0.25D) {
            result = androidServer2;
        } else if (rnd < 0.5D) {
            result = androidServer3;
        } else if (rnd < 0.75D) {
            result = androidServer4;
        }
        return result;
    }

    public HashSet<String> collectLocationIds() {
        // Starts from the recent ids, then adds the normalized fixed home and IP ids, qualifying
        // collection keys and finally city ids.
        HashSet<String> idSet = this.collectRecentLocationIds();
        LocationManager manager = this.getLocationManager();
        String homeId = manager.getFixedHomeId();
        if (homeId != null) {
            String key = LocationUtil.normalizeId(homeId);
            idSet.add(key);
        }

        IpLocationInfo ipInfo = manager.getIpLocationInfo();
        String ipId;
        if (ipInfo != null) {
            ipId = ipInfo.getLocationId();
            if (ipId != null) {
                ipId = LocationUtil.normalizeId(ipId);
                idSet.add(ipId);
            }
        }

        Map<String, LocationInfo> map = LocationInfoCollection.geti().getMap();
        for (Map.Entry<String, LocationInfo> entry : map.entrySet()) {
            ipId = LocationUtil.normalizeId(entry.getKey());
            LocationInfo locationInfo = entry.getValue();
            String landscapeId = locationInfo.getLandscapeId();
            // A collection entry is kept only if it has at least one of a station, a landscape id
            // or a name.
            if ((locationInfo.getStationInfo() == null) && (landscapeId == null) &&
                    !locationInfo.hasName()) {
                continue;
            }
            if (idSet.contains(ipId)) {
                continue;
            }
            idSet.add(ipId);
        }

        HashSet<String> cityIds = new HashSet<>();
        String id;
        LocationInfo locationInfo;
        // City ids go into a separate set that is added after the loop, because adding to idSet
        // while iterating it would throw ConcurrentModificationException.
        for (Iterator<String> it = idSet.iterator(); it.hasNext(); ) {
            id = it.next();
            locationInfo = LocationInfoCollection.geti().get(id);
            // Ids from recent locations or widgets may have no entry in the collection; they are
            // logged with the fixed home id and skipped.
            if (locationInfo == null) {
                AppConfig.logWarning("info is null", "locationId=" + id + ", fixedHomeId=" + homeId);
                continue;
            }

            String cityId = locationInfo.getServerInfo().getCityId();
            if (cityId == null) {
                continue;
            }
            cityIds.add(LocationUtil.normalizeId(cityId));
        }

        idSet.addAll(cityIds);
        return idSet;
    }

    public HashSet<String> collectRecentLocationIds() {
        HashSet<String> idSet = new HashSet<>();

        // The resolved home id is added as returned, without normalizing.
        String id = locationManager.resolveHomeId();
        if (id != null) {
            idSet.add(id);
        }

        idSet.addAll(locationManager.getRecentLocations());

        id = locationManager.getGeoLocationInfo().getLocationId();
        if ((id != null) && !idSet.contains(id)) {
            idSet.add(id);
        }

        IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
        if (ipInfo != null) {
            // Unlike the other sources, the IP location ID is normalized here, when it is known.
            id = ipInfo.getLocationId();
            if (id != null) {
                id = LocationUtil.normalizeId(id);
                if (!idSet.contains(id)) {
                    idSet.add(id);
                }
            }
        }

        for (WidgetInfo widget : widgetManager.getWidgets()) {
            // Widgets bound to "#home" are skipped, since the resolved home id is already in the
            // set.
            if (Utils.equalsNullSafe(widget.locationId, "#home")) {
                continue;
            }
            idSet.add(widget.locationId);
        }

        return idSet;
    }

    public LandscapeStorage getLandscapeManager() {
        return this.landscapeManager;
    }

    public LicenseState getConfigStore() {
        return this.configStore;
    }

    public LocationManager getLocationManager() {
        return this.locationManager;
    }

    public OptionsManager getModelSync() {
        return this.modelSync;
    }

    public WeatherIconPicker getWeatherIconPicker() {
        return this.weatherIconPicker;
    }

    public WidgetManager getWidgetManager() {
        return this.widgetManager;
    }

    public void init() {
        // Called once per instance by HostLoadTask.initHost, after initYoServers2.
        if (this.initialized) {
            throw new IllegalStateException("Already initialized");
        }

        initialized = true;

        // Created here rather than in the constructor, so getLandscapeManager returns null before
        // init.
        landscapeManager = new LandscapeStorage();
        YoRepository.geti().getLandscapeRepository().readFromDatabase();
        // While options still need migrating into the location database, the database is not read
        // here.
        if (!LocationRepository.migrationFromOptionsNeeded()) {
            LocationRepository locationRepository = YoRepository.geti().getLocationRepository();
            locationRepository.readFromDatabase();
        }
        // Options load last, after the repositories have been read.
        modelSync.load();
    }

    public void initYoServers2() {
        // Returns early when a YoServer already exists, so a second call keeps the first server
        // and its parameters.
        if (YoServer.geti() != null) {
            return;
        }

        String name = pickServerName();

        // With the debug flag set, the beta name replaces the random one.
        if (DebugFlags.crashlyticsEnabled) {
            name = betaServer;
        }

        AppConfig.log("initYoServers(), server name=" + name);
        String overrideUrl;
        // With the flag off, the URL is always built from the name as a subdomain of the fixed
        // host. With the flag on, DeviceCheck's server URL is used when it is present.
        if (!DebugFlags.crashlyticsEnabled) {
            overrideUrl = "https://" + name + ".skypane.example";
        } else if (DeviceCheck.getServerUrl() != null) {
            overrideUrl = DeviceCheck.getServerUrl();
        } else {
            overrideUrl = "https://" + name + ".skypane.example";
        }

        YoServer.instantiate(overrideUrl);
        int serverVersion = 2;
        // The protocol version is fixed at 2.
        YoServer.geti().version = serverVersion;
        ParamMap yoServerParams = YoServer.geti().getParams();
        yoServerParams.put("client", clientName);

        try {
            // The build parameter is this package's versionName. Failing to find the app's own
            // package is treated as fatal and rethrown unchecked.
            PackageInfo pInfo = RsSystemContext.getInstance().getContext().getPackageManager().getPackageInfo(RsSystemContext.getInstance().getContext().getPackageName(), 0);
            String appBuildNumber = pInfo.versionName;
            yoServerParams.put("build", appBuildNumber);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        String clientId = HostPreferences.getClientId();
        // A client id must exist before the servers are set up; a null aborts startup.
        if (clientId == null) {
            throw new IllegalStateException("clientId is null");
        }

        yoServerParams.put("cid", clientId);
        // Landscape server defaults are taken from the parameters only after client, build and cid
        // are all set.
        LandscapeServer.defaultParams = Utils.copyOf(yoServerParams);

        String locationServerName = pickLocationServer();
        if (DebugFlags.crashlyticsEnabled) {
            locationServerName = betaLocationServer;
        }

        YoServer.geti().locationServerUrl = "https://" + locationServerName + ".skypane.example";
        // When the debug flag and DeviceCheck's server URL are both present, that URL replaces the
        // location server URL as well.
        if (DebugFlags.crashlyticsEnabled && DeviceCheck.getServerUrl() != null) {
            // The server URL setting serves locations too (the stand-in server does both).
            YoServer.geti().locationServerUrl = DeviceCheck.getServerUrl();
        }
        AppConfig.log("YoServer.locationServerUrl=" + YoServer.geti().locationServerUrl);
    }

    public enum Edition {
        UNLIMITED, FREE
    }

    public enum StoreType {
        PLAY_STORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI, XIAOMI
    }

    static {
        // Defaults read by every instance and static helper; edition here decides the app name,
        // store URL and free checks.
        edition = Edition.UNLIMITED;
        clientName = "android";
        androidServer1 = "android1";
        androidServer2 = "android2";
        androidServer3 = "android3";
        androidServer4 = "android4";
        betaServer = "beta";
        locationServer1 = "location1";
        locationServer2 = "location2";
        betaLocationServer = "beta_location";
        useTestServer = false;
        enableAnalytics = true;
        debugMode = false;
    }

    /**
     * Whether the store's billing can be used: no store here, so nothing is sold.
     */
    public static boolean isBillingSupported() {
        return false;
    }

    private final yo.app.view.ads.Ads ads = new yo.app.view.ads.Ads();

    /**
     * The ads' state (the ad service's stand-in: no ads).
     */
    public yo.app.view.ads.Ads getAds() {
        return ads;
    }

    /**
     * The app runs under a test that must see no ads or consent forms.
     */
    public static boolean isUnderTest;

    /**
     * Compared with the default locale's two-letter country code.
     */
    private static final java.util.List<String> CONSENT_COUNTRIES = java.util.Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    /**
     * Ads need the user's consent (GDPR): the device's country is in the European Economic Area,
     * the United Kingdom or Switzerland.
     */
    public static boolean isConsentRequired() {
        // Depends on the default locale's country, not the device's position: a locale with
        // country "DE" gives true and one with "US" gives false.
        return CONSENT_COUNTRIES.contains(java.util.Locale.getDefault().getCountry());
    }
}
