/*
 * Stores a Bundle as one preference string: the bundle is written into a Parcel, and the Parcel's
 * bytes are Base64-encoded without line breaks. load undoes each step in reverse.
 */
package yo.host.settings.landscape;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import yo.host.settings.HostPreferences;

/**
 * The parameters of the photo editor's launch, kept across the camera's round trip (the app may be
 * killed meanwhile): save writes them, load reads them back (null when none were saved).
 */
public class LandscapeEditorParams {
    private static final String KEY = "landscape_editor_params";

    public void save(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // marshall has to come before recycle, because recycle hands the parcel back to the pool.
        HostPreferences.put(KEY, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        parcel.recycle();
    }

    public Bundle load() {
        String value = HostPreferences.getString(KEY);
        if (value == null) {
            return null;
        }
        byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it is reset here for readBundle to start
        // at the first byte.
        parcel.setDataPosition(0);
        // Passing this class's loader lets the app's own Parcelable values be rebuilt.
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        return bundle;
    }
}
