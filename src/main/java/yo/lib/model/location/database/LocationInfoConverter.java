/*
 * Room calls these two static methods to turn a location info into one text column and back. Both
 * directions map null to null.
 */
package yo.lib.model.location.database;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppConfig;
import yo.lib.model.location.LocationInfo;

/**
 * Stores a LocationInfo as the JSON that LocationInfo writes and reads.
 */
public class LocationInfoConverter {

    /**
     * Returns null for an empty string or JSON that is not a location info.
     */
    @TypeConverter
    public static LocationInfo locationInfoFromString(String jsonString) {
        // TextUtils.isEmpty is true for null as well as for "", so both give null.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            LocationInfo info = new LocationInfo(null);
            // An info that LocationInfo rejects gives null instead of a half-filled object.
            return info.readJson(new JSONObject(jsonString)) ? info : null;
        } catch (JSONException e) {
            // Malformed JSON is logged, and the row then reads as having no info.
            AppConfig.logException(e);
            return null;
        }
    }

    @TypeConverter
    public static String stringFromLocationInfo(LocationInfo info) {
        if (info == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        info.writeJson(json);
        return json.toString();
    }
}
