/*
 * Both overloads follow the same steps: null or empty text gives null without parsing, and a
 * JsonParseException is logged and turned into null. A null result can therefore mean missing,
 * empty or unparsable input.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import app.core.AppConfig;

/**
 * Gson parsing that answers null for an empty text or a text that does not parse.
 */
public final class GsonUtils {

    private GsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            AppConfig.logException(e);
            return null;
        }
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // getType() passes the full generic type, so type arguments such as a list's element
            // type reach Gson despite erasure.
            return new Gson().fromJson(json, type.getType());
        } catch (JsonParseException e) {
            AppConfig.logException(e);
            return null;
        }
    }
}
