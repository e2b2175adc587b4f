/*
 * Copies a Bundle to and from the host preferences, storing each value under its key with a fixed
 * prefix, which keeps these entries apart from the rest of the file. save writes all values
 * through one editor and applies them. load scans every stored entry and rebuilds a bundle from
 * the prefixed ones.
 */
package yo.host.model.settings;

import android.os.Bundle;

import yo.host.settings.HostPreferences;

/**
 * The photo editor's last parameters, kept between its runs: the bundle it hands back, its
 * string, boolean, int and float values under their keys.
 */
public class ValdeRoPreferences {
    private static final String PREFIX = "valdero_";

    public Bundle load() {
        // Stays null when no prefixed entry exists, so load then returns null rather than an empty
        // bundle.
        Bundle bundle = null;
        for (java.util.Map.Entry<String, ?> entry : HostPreferences.getPreferences().getAll().entrySet()) {
            if (!entry.getKey().startsWith(PREFIX)) continue;
            if (bundle == null) bundle = new Bundle();
            // The prefix is stripped, e.g. "valdero_size" comes back as "size".
            String key = entry.getKey().substring(PREFIX.length());
            Object value = entry.getValue();
            // Only boolean, int, float and string values are copied; a long or string set stored
            // under the prefix is skipped.
            if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Float) bundle.putFloat(key, (Float) value);
            else if (value instanceof String) bundle.putString(key, (String) value);
        }
        return bundle;
    }

    public void save(Bundle bundle) {
        android.content.SharedPreferences.Editor editor = HostPreferences.getPreferences().edit();
        // Keys are added or overwritten; prefixed keys missing from the bundle keep their old
        // values, and values of other types are not stored.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Boolean) editor.putBoolean(PREFIX + key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(PREFIX + key, (Integer) value);
            else if (value instanceof Float) editor.putFloat(PREFIX + key, (Float) value);
            else if (value instanceof String) editor.putString(PREFIX + key, (String) value);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a load
        // right after sees the new values.
        editor.apply();
    }
}
