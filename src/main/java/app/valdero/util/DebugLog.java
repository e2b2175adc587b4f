/*
 * Passes log lines to AppConfig: info and i go to its info log, debug and d to its debug log, and
 * e formats the line itself before reporting it as an error.
 */
package app.valdero.util;

import java.util.Locale;

import app.core.AppConfig;

/**
 * The photo editor's log: lines formatted with their arguments, under a tag.
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static void info(String tag, String format, Object... args) {
        AppConfig.logInfo(tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        info(tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        AppConfig.logDebug(tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        AppConfig.logDebug(tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        // Formatting uses Locale.US, so numbers keep a dot separator in any device language; a
        // format that doesn't fit args throws here.
        AppConfig.error(tag + ": " + String.format(Locale.US, format, args));
    }
}
