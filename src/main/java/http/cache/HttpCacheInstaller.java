/*
 * Adds a 10 MiB disk cache in the "http" subfolder of the app cache to a copy of the given client
 * and installs that copy as the shared download client.
 */
package http.cache;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import s.a.download.DownloadLoader;

/**
 * Puts a disk cache under the app's cache folder on the shared HTTP client, so that answers the
 * servers allow to be cached are not downloaded again.
 */
public final class HttpCacheInstaller {
    private static final long CACHE_SIZE_BYTES = 10L * 1024 * 1024;

    private HttpCacheInstaller() {
    }

    public static void install(Context context, OkHttpClient client) {
        // An OkHttpClient cannot be changed: a client sharing the given one's connections and
        // dispatcher, with the cache added, becomes the shared client.
        if (client.cache() != null) return;
        // 10 × 1024 × 1024 = 10,485,760 bytes.
        Cache cache = new Cache(new File(context.getCacheDir(), "http"), CACHE_SIZE_BYTES);
        // The new client takes the place of the shared one only when the given client had no
        // cache; otherwise nothing is installed.
        DownloadLoader.setSharedHttpClient(client.newBuilder().cache(cache).build());
    }
}
