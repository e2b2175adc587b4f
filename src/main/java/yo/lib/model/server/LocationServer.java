package yo.lib.model.server;

import android.content.Context;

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
}
