/*
 * Downloads the weather JSON for one WeatherRequest and checks that the response carries an update
 * time. The constructor builds the full URL from the request and the YoServer settings and copies
 * the request's manual flag. doStart and doFinish tell the WeatherManager singleton when the
 * download begins and ends, wrapped around the base JsonDownloadTask lifecycle. doJsonComplete
 * accepts only a JSON object with a non-blank weather/updateTime value; otherwise it reports the
 * problem and fails the task with a translated "Update error", or throws when debug logging is on.
 */
package yo.lib.model.weather;

import support.core.CrashReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;


import rs.lib.util.Utils;

import app.core.AppException;
import app.core.ParamMap;
import app.core.AppConfig;
import app.json.JsonDownloadTask;
import app.json.JsonUtil;
import app.i18n.LocaleManager;
import support.core.DebugFlags;
import task.TaskEvent;
import s.a.i0.time.DateUtils;

import yo.lib.model.server.YoServer;

public final class WeatherDownloadTask extends JsonDownloadTask {

    public static final Companion Companion = new Companion();
      public final WeatherRequest getRequest() {
        return this.request;
    }

    private final WeatherRequest request;
    private static final String ARG_REQUEST = "request";
    private static final String ARG_CITEM = "citem";

    public WeatherDownloadTask(WeatherRequest weatherRequest) {
        // The URL comes from a static helper because the super call must run first, before the
        // request field is assigned.
        super(Companion.createUrl(weatherRequest));
        this.manual = weatherRequest.manual;
        this.request = weatherRequest;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // The base finish runs before the manager is told, so the manager sees the task in its
        // finished state.
        WeatherManager.Companion.geti().handleWeatherDownloadTaskFinish(this);
    }

    @Override
    protected void doJsonComplete(Object jsonOb) {
        // A top-level array is not a valid response; it ends in a thrown exception naming the URL,
        // not in errorFinish.
        if ((jsonOb instanceof JSONArray)) {
            throw new RuntimeException("JSONArray, myUri=" + this.myUrl);
        }
        String value = JsonUtil.getString(JsonUtil.getObjectOrNull((JSONObject) jsonOb, "weather/updateTime"), "value");
        // The value is trimmed before the emptiness check, so a whitespace-only update time counts
        // as missing.
        if (DateUtils.isEmptyString(DateUtils.trimString(value))) {
            CrashReporter.report("updateTimeString", value);
            CrashReporter.report("url", this.myUrl);
            final IllegalStateException illegalStateException = new IllegalStateException("updateTime missing");
            // With debug logging on, the exception leaves doJsonComplete and errorFinish below is
            // not reached; otherwise it is only reported and the task fails normally.
            if (DebugFlags.logEnabled) {
                throw illegalStateException;
            } else {
                CrashReporter.report(illegalStateException);
            }
            errorFinish(new AppException("error", LocaleManager.translate("Update error")));
            return;
        }
        done();
    }

    @Override
    protected void doStart() {
        AppConfig.log("WeatherDownloadTask.doStart(), request...\n" + this.request);
        // The manager is notified before super.doStart begins the download.
        WeatherManager.Companion.geti().handleWeatherDownloadTaskStart(this);
        super.doStart();
    }

      public static final class Companion {
        private Companion() {
        }

        /**
         * Appends query pairs in a fixed order: request, location, optional provider and station,
         * request params with cache flags, server params, version, background, citem, output and
         * format, then manual. For example, a "current" request for location L with provider owm
         * and default flags gives S?request=current&location=L&provider=owm&no_cache=<hex>, then
         * any server params, ending in &output=json&format=2.
         */
        private final String createUrl(WeatherRequest request) {
            YoServer yoServer = YoServer.geti();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(yoServer.getServerScriptUrl());
            stringBuilder.append("?");
            String sb = stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append(ARG_REQUEST);
            stringBuilder.append("=");
            stringBuilder.append(request.getRequestId());
            sb = sb + stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append("&location=");
            stringBuilder.append(request.getLocationId());
            sb = sb + stringBuilder.toString();
            if (request.getProviderId() != null) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("&provider=");
                stringBuilder.append(request.getProviderId());
                sb += stringBuilder.toString();
            }
            if (request.getStationId() != null) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("&station=");
                stringBuilder.append(request.getStationId());
                sb += stringBuilder.toString();
            }
            // Request params are copied into a new map so that adding force_update or no_cache
            // leaves request.params unchanged; HashMap iteration gives these pairs no fixed order.
            Map map = new HashMap();
            map.putAll(request.params);
            if (request.getIgnoreServerCache()) {
                map.put("force_update", "true");
            }
            if (request.getIgnoreHttpCache()) {
                // A timestamp value makes each built URL differ, so an HTTP cache keyed on the URL
                // will not return an earlier response.
                final String noCacheValue = Utils.timestampHex();
                map.put("no_cache", noCacheValue);
            }
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("&");
                stringBuilder.append((String) entry.getKey());
                stringBuilder.append("=");
                stringBuilder.append((String) entry.getValue());
                sb += stringBuilder.toString();
            }
            // Server-wide params follow the request ones; a key present in both is appended twice.
            final ParamMap params = yoServer.getParams();
            for (Object next : params.keys()) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("&");
                stringBuilder.append(next);
                stringBuilder.append("=");
                stringBuilder.append(params.get(next));
                sb += stringBuilder.toString();
            }
            int version = YoServer.geti().version;
            // A version of 0 leaves the version pair out entirely.
            if (version != 0) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("&");
                stringBuilder.append("version");
                stringBuilder.append("=");
                stringBuilder.append(version);
                sb += stringBuilder.toString();
            }
            // background and manual are bare flags written without a value.
            if (request.background) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(sb);
                stringBuilder.append("&background");
                sb = stringBuilder.toString();
            }
            if (request.clientItem != null) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(sb);
                stringBuilder.append("&");
                stringBuilder.append("citem");
                stringBuilder.append("=");
                stringBuilder.append(request.clientItem);
                sb = stringBuilder.toString();
            }
            // The output and format pair is always added, and comes before the optional manual
            // flag.
            stringBuilder = new StringBuilder();
            stringBuilder.append(sb);
            stringBuilder.append("&output=json&format=2");
            sb = stringBuilder.toString();
            if (request.manual) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(sb);
                stringBuilder.append("&manual");
                sb = stringBuilder.toString();
            }
            return sb;
        }
    }
}
