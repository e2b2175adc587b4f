package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for the app indexing's android-app uri (not served here): android-app://package/...
 */
public final class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Any uri is taken without a check, unlike the library, which throws IllegalArgumentException
     * for a uri that is not an android-app uri.
     */
    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getHost();
    }
}
