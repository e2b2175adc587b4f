package s.a.download;

import java.util.Arrays;

import app.core.AppConfig;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Gives OkHttp log lines a fixed prefix and sends them to the debug log.
 */
final class HttpLogger implements HttpLoggingInterceptor.Logger {
    public static final HttpLogger INSTANCE = new HttpLogger();

    @Override
    public final void log(String message) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] args = new Object[0];
        // An empty argument list is passed, so any '%' in the message is treated as a format code
        // and may throw.
        String format = String.format("OkHttpClient::request " + message, Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull((Object) format, "java.lang.String.format(format, *args)");
        AppConfig.logDebug(format);
    }
}
