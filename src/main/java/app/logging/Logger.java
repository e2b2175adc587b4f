/*
 * Routes every level through one ErrorLogger: debug writes only when verbose, log only when
 * enabled, and ErrorLogger.log writes always. A message without arguments is written as it is, so
 * a lone % in it is never read as a format; with arguments, the replaceable formatter builds the
 * line.
 */
package app.logging;

import java.util.Locale;

import kotlin.jvm.functions.Function2;

/**
 * The radar's log, written through support.core.Logger: debug lines when verbose, others when
 * enabled, error lines always. A message with arguments is a format string.
 */
public final class Logger {
    public static boolean enabled = true;
    public static boolean verbose;
    public static final ErrorLogger errorLogger = new ErrorLogger();

    private Logger() {
    }

    public static void debug(String tag, String message, Object... args) {
        if (verbose) {
            errorLogger.log(tag, message, args);
        }
    }

    public static void log(String tag, String message, Object... args) {
        if (enabled) {
            errorLogger.log(tag, message, args);
        }
    }

    public static final class ErrorLogger {
        private static Function2<String, Object, String> formatter =
                (format, args) -> String.format(Locale.US, format, (Object[]) args);

        public static void setFormatter(Function2<String, Object, String> formatter) {
            ErrorLogger.formatter = formatter;
        }

        public void log(String tag, String message, Object... args) {
            // The varargs array reaches the formatter as one Object, which the default formatter
            // casts back to Object[].
            support.core.Logger.writeLog(tag, args.length == 0 ? message : formatter.invoke(message, args));
        }
    }
}
