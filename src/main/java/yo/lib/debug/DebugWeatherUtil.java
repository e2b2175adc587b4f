/*
 * Both methods edit the given JSON in place and rethrow JSONException as IllegalStateException, so
 * a missing required key fails at once. The forecast method moves every interval by the same
 * offset, which keeps their lengths and gaps.
 */
package yo.lib.debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import s.a.i0.time.DateUtils;

/**
 * Moves recorded weather (the weather server's "weather" object, as the promo's assets keep it)
 * to the present of the debug clock, so that it is read as fresh.
 */
public final class DebugWeatherUtil {
    private DebugWeatherUtil() {
    }

    /**
     * The current weather is observed at gmt.
     */
    public static void adjustCurrentDomStartTime(JSONObject json, long gmt) {
        try {
            // Any earlier updateTime is replaced by an object whose "value" is the formatted time.
            json.put("updateTime", new JSONObject().put("value", DateUtils.formatGmt(gmt)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shifts the forecast's intervals as a whole so that the first starts at the start of today in
     * the time zone (hours from GMT); the forecast is issued then.
     */
    public static void adjustForecastDomStartTime(JSONObject json, float timeZone) {
        try {
            JSONObject intervals = json.getJSONObject("intervals");
            JSONArray list = intervals.getJSONArray("interval");
            // An empty list is left as it is, updateTime included.
            if (list.length() == 0) return;
            long start = DateUtils.localToGmt(DateUtils.startOfDay(timeZone), timeZone);
            // Example: if the first start parses to 1000 and today starts at 5000, the shift is
            // 4000, and an interval from 2000 to 3000 becomes 6000 to 7000.
            long shift = start - DateUtils.parse(list.getJSONObject(0).getString("start"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject interval = list.getJSONObject(i);
                shiftTime(interval, "start", shift);
                shiftTime(interval, "finish", shift);
            }
            // The intervals object's own finish moves by the same shift.
            shiftTime(intervals, "finish", shift);
            json.put("updateTime", new JSONObject().put("value", DateUtils.formatGmt(start)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void shiftTime(JSONObject json, String key, long shift) throws JSONException {
        // Absent keys are skipped, so an interval may lack a finish.
        if (!json.has(key)) return;
        json.put(key, DateUtils.formatGmt(DateUtils.parse(json.getString(key)) + shift));
    }
}
