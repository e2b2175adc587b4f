/*
 * Takes boolean results from the editor's screens, one key at a time.
 */
package app.valdero.ui;

/**
 * The editor's activity: keeps the values it hands back to its caller.
 */
public interface PreferencesHost {
    void putBoolean(String key, boolean value);
}
