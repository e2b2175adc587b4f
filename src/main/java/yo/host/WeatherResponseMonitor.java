/*
 * Reacts to each finished weather load once register attaches it to the weather manager. Loads
 * that failed, were cancelled or have no download task are ignored. For "current" responses it
 * corrects the local clock offset from the server time, checks the location digests and may record
 * the home provider. For "forecast" responses it only records the provider. For any request on the
 * home location it notifies the data store. Digest mismatches and missing location info start
 * location info downloads.
 */
package yo.host;

import android.content.pm.PackageManager;

import org.json.JSONObject;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import task.TaskEvent;
import s.a.i0.time.DateUtils;
import support.core.DebugFlags;
import app.json.JsonUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.FirstHomeWeatherProviders;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.host.settings.HostPreferences;
import yo.host.store.DataStore;

/**
 * handles weather responses received by the app
 */
public class WeatherResponseMonitor {
    private Listener<Event> weatherListener = e->{
        WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();
        WeatherRequest request = task.getRequest();
        if (task.getError() != null) return;
        if (task.isCancelled()) return;
        WeatherDownloadTask downloadTask = task.getDownloadTask();
        // All handlers read from the download task, so loads without one stop here.
        if (downloadTask == null) return;
        if ("current".equals(request.getRequestId())) {
            handleCurrentWeather(downloadTask);
        }
        if ("forecast".equals(request.getRequestId())) {
            handleForecastWeather(downloadTask);
        }

        // Runs for every request id, not only for current and forecast.
        handleHomeWeather(downloadTask);


    };

    private void handleForecastWeather(WeatherDownloadTask task) {
        selectGlobalProvider("forecast", task);

    }

    private void handleCurrentWeather(WeatherDownloadTask task) {
        updateLocalGmtCorrection2(task);
        checkLocationDigest(task);
        selectGlobalProvider("current", task);

    }

    private void handleHomeWeather(WeatherDownloadTask task) {
        String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
        WeatherRequest request = task.getRequest();
        // Only responses for the resolved home location reach the data store. If no data store
        // exists, nothing happens.
        if (!Utils.equalsNullSafe(homeId, request.getLocationId())) return;
        DataStore dataStore = Host.getInstance().getDataStore();
        if (dataStore != null) dataStore.onWeatherLoaded(homeId, request.getRequestId());
    }

    private void updateLocalGmtCorrection2(WeatherDownloadTask task) {
        JSONObject json = task.getJson();
        // Must run on the system dispatcher's thread. The check comes before the null JSON test,
        // so it applies even when there is nothing to parse.
        RsSystemContext.getInstance().dispatcher.checkThread();
        if (json == null) return;
        long localGmt = System.currentTimeMillis();

            // A missing or unparsable serverTime yields NaN, which is reported with the whole JSON
            // and leaves the correction unchanged.
            long serverGmt = DateUtils.parseTime(JsonUtil.getString(json, "serverTime"));
            if (DateUtils.isNaN(serverGmt)) {
                com.crashlytics.android.Crashlytics.setString("json", JsonUtil.toStr(json));
                com.crashlytics.android.Crashlytics.logException(new IllegalStateException("serverTime is NaN"));
                return;
            }

            AppConfig.log("Host, updateLocalGmtCorrection(), serverGmt=" + DateUtils.formatTime(serverGmt) + ", localGmt=" + DateUtils.formatTime(localGmt));
            // Both times are floored to whole minutes before subtracting, so delta is server minus
            // local in minutes.
            long delta = (long) ((long)Math.floor(serverGmt / 60000f) - (long)Math.floor(localGmt / 60000f));
            int step = 30; // minutes

             // delta in minutes
            int correction = (int) ((Math.round((int)delta / (float)step) * step));
            // An unchanged correction skips the warning and all writes. A new one is set in
            // memory, saved to preferences and committed through the options write.
            if (DateUtils.getGmtCorrection() == correction) {
                return;
            }

            AppConfig.warn("Significant GMT difference between this computer and Nimbusoft server.\ndelta: " + delta + " min, gmt correction: " + correction + " min\nserverGmt=" + serverGmt + "\nlocalGmt=" + localGmt);

            DateUtils.setGmtCorrection(correction);
            HostPreferences.setGmtCorrection(correction);
            Options.getWrite().apply();


      }

    public void register() {
        WeatherManager.geti().onWeatherTaskFinish.add(weatherListener);
    }

    private void selectGlobalProvider (String requestId, WeatherDownloadTask task) {
        AppConfig.log("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=" + requestId);
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        boolean homeDefined = locationManager.getFixedHomeId() != null;
        AppConfig.log("homeDefined=" + homeDefined);
        // A provider is recorded only once a fixed home exists; until then responses are ignored.
        if (!homeDefined) {
            AppConfig.log("Skipped because home is not defined yet");
            return;
        }
        String homeId = locationManager.resolveHomeId();
        // This specific home id is reported as unexpected and skipped without touching providers.
        if ("2640729".equals(homeId)) {
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException("Oxford unexpected"));
            return;
        }
        String requestLocationId = task.getRequest().getLocationId();
        AppConfig.log("homeId=" + homeId + ", requestLocationId=" + requestLocationId);

        // Only responses for the home location may set the first-home provider.
        if (!Utils.equalsNullSafe(requestLocationId, homeId)) return;

        FirstHomeWeatherProviders firstHomeWeatherProviders = WeatherManager.geti().getFirstHomeWeatherProviders();
        // The providers record is created on demand for the current home. If it is still null,
        // nothing is recorded.
        if (firstHomeWeatherProviders == null) {
            firstHomeWeatherProviders = WeatherManager.geti().createFirstHomeWeatherProviders(homeId);
        }
        if (firstHomeWeatherProviders == null) return;
        String firstHomeId = firstHomeWeatherProviders.getFirstHomeId();
        // Providers stay tied to the first home, so after the home changes to another id,
        // responses no longer update them.
        if (!Utils.equalsNullSafe(homeId, firstHomeId)) {
            AppConfig.log("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId);
            return;
        }

        LocationInfo homeInfo = LocationInfoCollection.geti().get(homeId);
        if (homeInfo == null) {
            AppConfig.log("home location info missing, skipped, homeId=" + homeId);
            return;
        }
        String serverProviderId = homeInfo.getServerInfo().getProviderId(requestId);

        String defaultProviderId = WeatherManager.geti().getDefaultProviderId(requestId);
        AppConfig.log("defaultProviderId=" + defaultProviderId);
        // A provider equal to the default is stored as null. Example: default "a" with server "a"
        // stores null, while server "b" stores "b".
        if (Utils.equalsNullSafe(defaultProviderId, serverProviderId)) {
            AppConfig.log("serverProviderId is the default one, serverProviderId reset to null");
            serverProviderId = null;
        }
        AppConfig.log("firstHomeProvider of request=" + requestId + " set to " + serverProviderId);
        firstHomeWeatherProviders.setProvider(requestId, serverProviderId);
        WeatherManager.geti().apply();
    }

    private void checkLocationDigest (WeatherDownloadTask task) {
        JSONObject json = task.getJson();
        WeatherRequest request = task.getRequest();
        String locationId = request.getLocationId();
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        LocationInfo locationInfo = locationInfoCollection.get(locationId);
        // Without stored info for this location the digests cannot be compared, so the problem is
        // reported and a download of that location's info starts instead.
        if (locationInfo == null) {
            com.crashlytics.android.Crashlytics.setString("id", request.getLocationId());
            com.crashlytics.android.Crashlytics.setString("resolvedId", locationId);
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
            Host.getInstance().downloadLocationInfo(locationId, "checkDigestChange");
            return;
        }
    
        ServerLocationInfo info = locationInfo.getServerInfo();
        if (info == null) {
            throw new IllegalStateException("serverInfo is null");
        }
        // The digest is the "value" inside the "location/digest" object. A null or empty result
        // makes the updater return without action.
        String digest = JsonUtil.getString(JsonUtil.getObjectOrNull(json, "location/digest"), "value");
        updateLocationInfoIfDigestChanged(locationId, digest);
    
        // Non-district locations are done here; a district also has its city checked.
        if (!info.isDistrict()) return;
        String cityId = info.getCityId();
        if (cityId == null) {
            throw new IllegalStateException("cityId missing");
        }

        String cityDigest = JsonUtil.getString(JsonUtil.getObjectOrNull(json, "location/cityDigest"), "value");
        // When the response has a city digest, the city info is checked the same way and the
        // method ends.
        if (cityDigest != null) {
            updateLocationInfoIfDigestChanged(cityId, cityDigest);
            return;
        }

        // Without a city digest, the app version is looked up for the report, falling back to "?"
        // if the package is not found. Then the city info is downloaded.
        String appVersion;
        try {
            appVersion = Host.getInstance().getContext().getPackageManager().getPackageInfo(Host.getInstance().getContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException exception) {
            AppConfig.logException(exception);
            appVersion = "?";
        }
        com.crashlytics.android.Crashlytics.setString("cityId", cityId);
        com.crashlytics.android.Crashlytics.setString("resolvedId", locationId);
        com.crashlytics.android.Crashlytics.setString("version", appVersion);
        com.crashlytics.android.Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
        Host.getInstance().downloadLocationInfo(cityId, "checkDigestChange");

    }

    private void updateLocationInfoIfDigestChanged(String locationId, String digest) {
        // Null or empty digests leave nothing to compare. The location must already be in the
        // collection, because its info is dereferenced without a check.
        if (digest == null || "".equals(digest)) return;
        LocationInfo info1 = LocationInfoCollection.geti().get(locationId);
        ServerLocationInfo serverInfo1 = info1.getServerInfo();
        if (Utils.equalsNullSafe(serverInfo1.getDigest(), digest)) return;
    
        AppConfig.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo1.getDigest());
        // Debug builds also queue an update through the job manager. Every build then starts a
        // forced LocationInfoDownloadTask with the same client item.
        if (DebugFlags.enabled) {
            Host.getInstance().getJobManager().requestLocationInfoUpdate(locationId, "newDigestReceivedWithWeather");
        }
        ServerLocationInfoRequest r1 = new ServerLocationInfoRequest(locationId);
        r1.setForceUpdate(true);
        r1.clientItem = "newDigestReceivedWithWeather";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(r1, Host.getInstance().getModel().getLocationManager());
        task.setName("Host.handleCurrentWeatherLoaded()");
        task.start();
    }
}
