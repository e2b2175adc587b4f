/*
 * Converts view orientation info to and from a small JSON object holding a scale and a pan point,
 * and converts string-keyed timestamp maps to and from JSON. A scale of 1.5 with pan (12.6, 3.2)
 * is written as scale 1.5, x 13, y 3, and reads back as a transform with pan (13, 3).
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppConfig;
import app.json.JsonUtil;
import engine.display.Point2;

import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.GsonUtils;

public class LandscapeInfoEntityConverter {

    @TypeConverter
    public static LandscapeViewInfo.OrientationInfo orientationInfoFromString(String jsonString) {
        LandscapeViewInfo.OrientationInfo orientationInfo = new LandscapeViewInfo.OrientationInfo();
        if (TextUtils.isEmpty(jsonString)) {
            return orientationInfo;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            LandscapeTransform transform = new LandscapeTransform();
            orientationInfo.transform = transform;
            JSONObject pan = JsonUtil.getObjectOrNull(json, "pan");
            orientationInfo = new LandscapeViewInfo.OrientationInfo();
            transform.pan = new Point2(JsonUtil.getInt(pan, "x"), JsonUtil.getInt(pan, "y"));
            // Scale is read back as a float, though it is written as a double.
            transform.scale = JsonUtil.getFloat(json, "scale");
            orientationInfo.transform = transform;
        } catch (JSONException e) {
            AppConfig.logException(e);
        }
        return orientationInfo;
    }

    @TypeConverter
    public static String stringFromOrientationInfo(LandscapeViewInfo.OrientationInfo value) {
        LandscapeTransform transform = value.transform;
        JSONObject json = new JSONObject();
        if(transform == null) return null;

        JsonUtil.putDouble(json,"scale", transform.scale);
        JSONObject pan = JsonUtil.getOrCreateObject(json, "pan");
        // Rounding to the nearest whole number drops any fractional pan offset.
        JsonUtil.putInt(pan,"x", Math.round(transform.pan.getX()));
        JsonUtil.putInt(pan,"y", Math.round(transform.pan.getY()));
        return json.toString();
    }

    public static String stringFromTimestampMap(Map<String, Long> value) {
        Gson gson = new Gson();
        // The explicit type token gives Gson the map's key and value types.
        Type type = new TypeToken<HashMap<String,Long>>() {}.getType();
        return gson.toJson(value, type);
    }

    /**
     * Returns an empty map, never null, for empty text or when GsonUtils gives no result.
     */
    public static Map<String, Long> timestampMapToFromString(String jsonString) {
        HashMap<String, Long> timestamps = new HashMap<>();
        if (TextUtils.isEmpty(jsonString)) {
            return timestamps;
        }
        Map<String, Long> map = GsonUtils.fromJson(jsonString, new TypeToken<HashMap<String, Long>>() { });
        if (map == null) {
            return timestamps;
        }
        return map;
    }
}
