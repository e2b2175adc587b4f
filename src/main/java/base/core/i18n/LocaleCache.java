/*
 * Caches LocaleManager translations by key under the class lock; get translates on a miss, and
 * flush empties the map.
 */
package base.core.i18n;

import java.util.HashMap;
import java.util.Map;

import app.i18n.LocaleManager;

/**
 * Translated strings kept once looked up; flushed when the app's language changes.
 */
public final class LocaleCache {
    private static final Map<String, String> strings = new HashMap<>();

    private LocaleCache() {
    }

    public static synchronized String get(String key) {
        String value = strings.get(key);
        // A null translation reads back as a miss, so that key is looked up again on every call.
        if (value == null) {
            value = LocaleManager.translate(key);
            strings.put(key, value);
        }
        return value;
    }

    public static synchronized void flush() {
        strings.clear();
    }
}
