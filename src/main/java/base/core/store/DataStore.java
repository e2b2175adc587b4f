/*
 * Keeps one string in shared preferences, reached through a singleton made on first use.
 */
package base.core.store;

import android.content.SharedPreferences;

import app.core.RsSystemContext;

/**
 * The app's stored data text, kept in the app's shared preferences under "dataStore": read gives
 * the stored text (null when nothing is stored) and write stores it (null removes it).
 */
public final class DataStore {
    private static final String KEY = "dataStore";
    private static DataStore instance;

    private DataStore() {
    }

    /**
     * synchronized stops two threads from each creating an instance on first use.
     */
    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    public String read() {
        return RsSystemContext.getInstance().getSharedPreferences().getString(KEY, null);
    }

    public void write(String data) {
        SharedPreferences.Editor editor = RsSystemContext.getInstance().getSharedPreferences().edit();
        if (data == null) editor.remove(KEY);
        else editor.putString(KEY, data);
        // commit writes synchronously and blocks the calling thread until it is done; its success
        // result is not read.
        editor.commit();
    }
}
