/*
 * Uri.decode turns escapes back into characters, so "a%20b" becomes "a b". The shared resolver
 * holds no state.
 */
package rs.lib.util;

import android.net.Uri;

/**
 * Uri helpers: resolver.resolve gives a uri string with its escapes decoded.
 */
public final class UriUtils {
    public static final Resolver resolver = new Resolver();

    private UriUtils() {
    }

    public static final class Resolver {
        public String resolve(String uri) {
            return Uri.decode(uri);
        }
    }
}
