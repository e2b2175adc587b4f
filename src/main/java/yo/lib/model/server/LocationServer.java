/*
 * Holds one process-wide instance made by init(). geti() returns null before init(), and a second
 * init() replaces the instance. The device id is a function that is called anew for each URL, so
 * the id in a URL is read when the URL is built.
 */
package yo.lib.model.server;

import android.content.Context;
import android.net.Uri;

import kotlin.jvm.functions.Function0;

/**
 * The location server, set up once with the app's context and the device id its requests carry.
 */
public final class LocationServer {
    private static LocationServer instance;

    private final Context context;
    private final Function0<String> deviceId;

    private LocationServer(Context context, Function0<String> deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public static void init(Context context, Function0<String> deviceId) {
        instance = new LocationServer(context, deviceId);
    }

    public static LocationServer geti() {
        return instance;
    }

    /**
     * The URL that asks the location server at serverUrl for at most maxRows places whose name
     * starts with text, named in the language given; request is the kind of search ("search").
     */
    public String composeLocationSearchUrl(String serverUrl, String text, String language, int maxRows, String request) {
        // Only the text is encoded, so text "St Ives" gives q=St%20Ives; language and request go
        // in as given.
        return serverUrl + "/location?request=" + request + "&q=" + Uri.encode(text) + "&lang=" + language
                + "&maxRows=" + maxRows + "&cid=" + deviceId.invoke();
    }
}
