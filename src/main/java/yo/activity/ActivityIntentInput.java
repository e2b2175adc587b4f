/*
 * Reads the launch intent into public fields: a location id, a time and a date, a file or content
 * uri to open, and whether the plain home screen is wanted. parseIntent is the only entry point,
 * and callers read the fields after it returns. A location id comes first from the locationId
 * extra, then from a JSON location header in the data string, then from the location_id query of a
 * weather web link. The data uri is kept only for file and content schemes, and a content uri must
 * resolve to an image or a yla file.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.json.JsonUtil;

import s.a.i0.time.DateUtils;

import yo.host.Host;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;

/**
 * Parses the intent the activity was started with.
 */
public class ActivityIntentInput {

    private static final Pattern WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * Captured once when the object is created, and used only to load content uri info.
     */
    private Context context = RsSystemContext.getInstance().getContext();
    public String locationId;
    public long time;
    public long date;
    public Uri uri;

    public boolean homeRequested;


    /**
     * Supports incoming deep link intents handling (android app indexing)
     * @throws ActivityInputException
     */
    public void parseIntent(Intent intent) throws ActivityInputException {
        String action = intent.getAction();
        String uriString = intent.getDataString();
        JSONObject json = null;
        locationId = intent.getStringExtra("locationId");

        // Only VIEW intents with a data string go through deep link and file parsing, and the
        // literal data "error" is ignored. Other intents go straight to the notification and time
        // handling.
        if (Intent.ACTION_VIEW.equals(action) && uriString != null && !Utils.equalsNullSafe(uriString, "error")) {
            if (locationId == null) {
                // A data string that parses as JSON and has geoname_id supplies the location. A
                // parse failure is not an error; it only means the string is something else.
                try {
                    //it can be raw location header in json format
                    json = new JSONObject(uriString);
                    locationId = JsonUtil.getString(json, "geoname_id");
                } catch (JSONException e) {
                    json = null;
                }
                if (locationId == null) {
                    if (uriString.indexOf("http://") != -1) {
                        Uri uri1 = Uri.parse(uriString);
                        boolean isWeatherPage = WEATHER_URL_PATTERN.matcher(uriString).matches();
                        if (isWeatherPage) {
                            locationId = uri1.getQueryParameter("location_id");
                        }
                    }
                }
            }
            // json stays non-null only when the data string parsed as JSON, which is taken as a
            // location header and not a file to open. When the id came from the extra, json is
            // still null, so the data string is still checked as a file.
            if (json == null) {
                // may be it is view image intent
                if (uriString != null) {
                    // Web links are dropped here, so only the file and content schemes can set uri.
                    if (uriString.indexOf("http://") == 0 || uriString.indexOf("https://") == 0) {
                        // it is not our uri
                        uriString = null;
                    }
                }
                if (uriString != null) {
                    AppConfig.logFormat("YoActivityInput", "parse: view %s", uriString);
                    Uri uri2 = intent.getData();
                    String scheme = uri2.getScheme();
                    // The scheme is read from the intent's own data Uri, and file uris are
                    // accepted with no check of their content.
                    if (scheme != null && scheme.startsWith("file")) {
                        uri = uri2;
                    }
                    if (scheme != null && scheme.startsWith("content")) {
                        // A content uri that can't be resolved clears uri and aborts the whole
                        // parse with ActivityInputException, so time, date and homeRequested are
                        // not updated. A content uri that resolves to neither an image nor a yla
                        // file leaves uri as it was.
                        ContentInfoLoader.ContentInfo info = ContentInfoLoader.loadInfoSafe(context, uri2);
                        if (info == null) {
                            uri = null;
                            throw new ActivityInputException("Can not open uri");
                        }
                        if (info.isImage || info.isYlaFile) {
                            uri = uri2;
                        }
                    }
                }
            }
        }
        boolean isRainNotificationRequest = intent.hasCategory("rain_notification");
        boolean isTemperatureLeapRequest = intent.hasCategory("temperature_leap_notification");
        // Opening from either notification is logged to analytics. A location equal to the
        // resolved home id is replaced by the #home marker so it is treated as home; with home id
        // 123 and locationId 123, locationId becomes #home.
        if (isRainNotificationRequest || isTemperatureLeapRequest) {
            Bundle bundle = new Bundle();
            if (isRainNotificationRequest) {
                RsSystemContext.getInstance().getAnalytics().logEvent("morning_rain_notification_app_opened", bundle);
            }
            if (isTemperatureLeapRequest) {
                RsSystemContext.getInstance().getAnalytics().logEvent("temperature_leap_notification_app_opened", bundle);
            }
            if (locationId != null) {
                String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
                if (locationId.equals(homeId)) {
                    locationId = "#home";
                }
            }
        }
        time = DateUtils.parseTime(intent.getStringExtra("time"));
        date = DateUtils.parseDate(intent.getStringExtra("date"));
        // True only for a MAIN or action-less intent that names no location other than home and
        // carries no time, date, uri or origin extra. A VIEW intent is never a home request,
        // whatever it contains.
        homeRequested = ((action == null || Intent.ACTION_MAIN.equals(action)) && (locationId == null || "#home".equals(locationId)) && DateUtils.isUndefined(time) && DateUtils.isUndefined(date) && uri == null && intent.getStringExtra("origin") == null);
    }

}
