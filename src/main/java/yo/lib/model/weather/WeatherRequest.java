/*
 * Describes one weather download: a location id, a request kind, an optional provider and station,
 * cache-bypass flags and extra query params, which WeatherDownloadTask turns into a URL. The
 * constructor normalizes the location id, rejects the unresolved "#home" id and the empty id, and
 * looks the location up in LocationInfoCollection. When that location's resolved ICAO differs from
 * the server's ICAO, it is added as an "icao" param. resolveServerProviderId returns the explicit
 * provider, or else the server info's provider for this request kind.
 */
package yo.lib.model.weather;

import support.core.CrashReporter;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import support.core.Logger;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public final class WeatherRequest {
    public static final String ALL = "*";
    public static final String CURRENT = "current";
    public static final String FORECAST = "forecast";
    public static final String NOWCASTING = "nowcasting";
    public static final String PROVIDER_DEFAULT = "default";
    public static final String PROVIDER_FORECA = "foreca";
    public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
    public static final String PROVIDER_METAR = "metar";
    public static final String PROVIDER_METNO = "yrno";
    public static final String PROVIDER_NWS = "nws";
    public static final String PROVIDER_OWM = "owm";
    public static final Companion Companion = new Companion();
    /**
     * The request kinds FirstHomeWeatherProviders accepts; NOWCASTING is not among them, so
     * providers cannot be stored for it there.
     */
    public static final List<String> WEATHER_REQUESTS = new ArrayList<>(Arrays.asList(CURRENT, FORECAST));
    public boolean background;
    public String clientItem;
    public long downloadDelay;
    /**
     * Set to true by the constructor, so each new request adds a no_cache param to its URL unless
     * a caller clears it.
     */
    private boolean ignoreHttpCache;
    private boolean ignoreLocalCache;
    private boolean ignoreServerCache;
    public boolean manual;

    private String locationId;
    private String myProviderId;
    private String requestId;
    private String stationId;
    /**
     * Extra query pairs copied into the URL; public and mutable, and the constructor may already
     * hold an "icao" entry in it.
     */
    public Map<String, String> params;
    /**
     * Null when the location is not in LocationInfoCollection; then resolveServerProviderId throws
     * unless an explicit provider is set.
     */
    private final LocationInfo info;

      public final boolean getIgnoreHttpCache() {
        return this.ignoreHttpCache;
    }

    public final void setIgnoreHttpCache(boolean ignoreHttpCache) {
        this.ignoreHttpCache = ignoreHttpCache;
    }

    public final boolean getIgnoreLocalCache() {
        return this.ignoreLocalCache;
    }

    public final void setIgnoreLocalCache(boolean ignoreLocalCache) {
        this.ignoreLocalCache = ignoreLocalCache;
    }

    public final boolean getIgnoreServerCache() {
        return this.ignoreServerCache;
    }

    public final void setIgnoreServerCache(boolean ignoreServerCache) {
        this.ignoreServerCache = ignoreServerCache;
    }

    public final LocationInfo getInfo() {
        return this.info;
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public final String getProviderId() {
        return this.myProviderId;
    }

    public final void setProviderId(String providerId) {
        // An empty provider is asserted against and logged; if execution continues, it is stored
        // as null, so createUrl omits the provider pair instead of sending an empty one.
        boolean isEmpty = Objects.equals(providerId, "");
        Utils.assertTrue(!isEmpty, "providerId is empty string");
        if (isEmpty) {
            AppConfig.logWarning("WeatherRequest.setProviderId(), providerId is empty string", "this=" + this + ", stack...\n" + Logger.currentStackTrace());
            providerId = null;
        }
        this.myProviderId = providerId;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public final String getStationId() {
        return this.stationId;
    }

    public final void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * The explicit provider wins; otherwise the server info decides per request kind, e.g. no
     * provider, requestId "forecast" and info present give serverInfo.getProviderId("forecast").
     */
    public final String resolveServerProviderId() {
        if (this.myProviderId != null) {
            return this.myProviderId;
        }
        // The constructor already rejects an empty id, but setLocationId can set one afterwards,
        // so it is checked again here.
        if (Objects.equals(this.locationId, "")) {
            throw new IllegalStateException("myLocationId is an empty string".toString());
        } else if (this.info != null) {
            return this.info.getServerInfo().getProviderId(this.requestId);
        } else {
            CrashReporter.report("myLocationId", this.locationId);
            throw new IllegalStateException("info missing");
        }
    }

    @Override
    public String toString() {
        String part;
        StringBuilder sb;
        // For example, location L, "current", provider owm and station X give "L/current/owm,
        // stationId=X", with later parts added only when set.
        String result = this.locationId + "/" + this.requestId;
        if (this.myProviderId != null) {
            sb = new StringBuilder();
            sb.append(result);
            sb.append("/");
            part = this.myProviderId;
            sb.append(part);
            result = sb.toString();
        }
        if (this.stationId != null) {
            sb = new StringBuilder();
            sb.append(result);
            sb.append(", stationId=");
            part = this.stationId;
            sb.append(part);
            result = sb.toString();
        }
        if (this.ignoreServerCache) {
            sb = new StringBuilder();
            sb.append(result);
            sb.append(", ignoreServerCache=");
            sb.append(this.ignoreServerCache);
            result = sb.toString();
        }
        // Params are printed on their own lines, and only when the map is non-empty.
        part = this.params.isEmpty() ? null : this.params.toString();
        if (part != null && !Objects.equals("", part)) {
            sb = new StringBuilder();
            sb.append(result);
            sb.append("\nparams...\n");
            sb.append(part);
            result = sb.toString();
        }
        return result;
    }

    public WeatherRequest(String locationId, String requestId) {
        this.params = new HashMap();
        this.ignoreHttpCache = true;
        this.locationId = locationId;
        this.requestId = requestId;
        Utils.drainQueue();
        // Normalizing first means the "#home" and empty-id checks below apply to the normalized
        // value, which is also the key used for the collection lookup.
        this.locationId = LocationUtil.normalizeIdNotNull(this.locationId);
        if (Objects.equals(this.locationId, "#home")) {
            throw new IllegalArgumentException("locationId must be resolved".toString());
        } else if (Objects.equals(this.locationId, "")) {
            throw new IllegalArgumentException("locationId is an empty string".toString());
        } else {
            // Provider and station start unset; callers fill them in through the setters after
            // construction.
            myProviderId = null;
            stationId = null;
            LocationInfo infoOrNull = LocationInfoCollection.geti().get(this.locationId);
            info = infoOrNull;
            if (infoOrNull != null) {
                final ServerLocationInfo serverInfo = infoOrNull.getServerInfo();
                final String resolvedIcao = infoOrNull.getResolvedIcao();
                // The ICAO is sent only when one was resolved and it differs from the server's
                // own, so a matching value adds no param.
                if (resolvedIcao != null && !Objects.equals(resolvedIcao, serverInfo.getIcao())) {
                    params.put("icao", resolvedIcao);
                }
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
