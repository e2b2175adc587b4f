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
        Object[] args = new Object[]{message};
        // The message is passed as an argument, so any '%' in it is not treated as a format code.
        String format = String.format("OkHttpClient::request %s", Arrays.copyOf(args, args.length));
        Intrinsics.checkExpressionValueIsNotNull((Object) format, "java.lang.String.format(format, *args)");
        AppConfig.logDebug(format);
    }
}
