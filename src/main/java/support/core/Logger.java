/*
 * Central logging facade in which each emitted line goes to Android's log and to the Crashlytics
 * log. writeLog also fans the text out to listeners on AppConfig's log signal and to the optional
 * LogBuffer, while severe entries skip both. logAssert additionally records an analytics "assert"
 * event, so AnalyticsTracker must be initialized first. The printf-style helpers format with
 * Locale.US and route to the info, debug-gated or severe paths.
 */
package support.core;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;
import app.event.Event;
import app.event.Signal;
import kotlin.jvm.internal.Intrinsics;

public final class Logger {

    public static final void logInfo(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        writeLog("YoPrint", text);
    }

    public static final void logSevere(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Log.e("YoPrint", " [SEVERE] " + text);
        Crashlytics.log(text);
    }

    public static final void writeLog(String tag, String text) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Intrinsics.checkParameterIsNotNull(text, "text");
        Log.d(tag, text);
        Crashlytics.log(text);
        Signal<Event> logSignal = AppConfig.getLogSignal();
        // Skipping dispatch when nobody listens avoids building an Event for every line. Holding
        // the signal's lock serializes dispatch among callers that lock the same signal.
        if (logSignal.hasListeners()) {
            Event event = new Event("log");
            event.setTarget(text);
            synchronized (logSignal) {
                logSignal.dispatch(event);
            }
        }
        if (LogBuffer.bufferEnabled) {
            // Once the buffer passes one million characters, it is cleared entirely before the new
            // line is appended, rather than trimming old lines.
            if (LogBuffer.buffer.length() > 1000000) {
                LogBuffer.buffer = "";
            }

            StringBuilder line = new StringBuilder();
            line.append(" ");
            line.append(text);
            line.append("\n");
            // Each entry is stored as a leading space, the text and a newline. For example, "hi"
            // appends " hi\n".
            LogBuffer.buffer = LogBuffer.buffer + line.toString();
        }

    }

    public static final void logAssert(String action, String label) {
        Intrinsics.checkParameterIsNotNull(action, "action");
        // Writes the severe line first, then sends the event with the action and, when given, the
        // label. A null label is simply left out of the parameters.
        logSevere("analyticsAssert(), action=" + action);
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        if (label != null) {
            params.put("label", label);
        }

        // Throws if AnalyticsTracker was never initialized, after the severe line has already been
        // written.
        AnalyticsTracker.companion.logEvent("assert", params);

    }


    public static final void logIfEnabled(String tag, String text) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Intrinsics.checkParameterIsNotNull(text, "text");
        if (DebugFlags.logEnabled) {
            writeLog(tag, text);
        }

    }

    public static final void logException(Exception e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        logSevere(formatStackTrace(e));
    }

    public static final String currentStackTrace() {
        // A fresh Exception captures the caller's stack, so the trace starts at this method.
        return formatStackTrace(new Exception());
    }

    public static final String formatStackTrace(Throwable e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        return formatStackTraceWithCauses(e, false);
    }

    public static final String formatStackTraceWithCauses(Throwable e, boolean withCauses) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        StringWriter sw = new StringWriter();
        PrintWriter printWriter = new PrintWriter(sw);
        e.printStackTrace(printWriter);
        String s = sw.toString();
        Intrinsics.checkExpressionValueIsNotNull(s, "sw.toString()");
        if (withCauses) {
            Throwable cause = e.getCause();
            if (cause != null) {
                // Recurses into each cause and appends its trace after a ", cause..." marker. The
                // chain stops at the first null cause.
                s = s + ", cause...\n" + formatStackTraceWithCauses(cause, withCauses);
            }
        }

        return s;
    }

    // Default-argument bridge: bit 2 of the mask means the label was left out.
    public static void logAssert(String action, String label, int mask, Object ignored) {
        // For example, mask 2 drops the passed label and logs with none, while mask 0 keeps it.
        if ((mask & 2) != 0) {
            label = null;
        }

        logAssert(action, label);
    }

    // Tagged, formatted lines (the landscape organizer's log).
    public static void debug(String tag, String format, Object... args) {
        // Locale.US keeps number formatting fixed whatever the device locale is. The line is
        // written only while DebugFlags.logEnabled is set, though formatting always runs.
        logIfEnabled(tag, String.format(java.util.Locale.US, format, args));
    }

    public static void info(String tag, String format, Object... args) {
        writeLog(tag, String.format(java.util.Locale.US, format, args));
    }

    public static void warning(String tag, String format, Object... args) {
        // Warnings take the normal writeLog path with a marker prefix, so unlike errors they reach
        // signal listeners and the buffer.
        writeLog(tag, " [WARNING] " + String.format(java.util.Locale.US, format, args));
    }

    public static void error(String tag, String format, Object... args) {
        // Errors take the severe path, which is Log.e plus the Crashlytics log, without signal
        // listeners or the buffer.
        logSevere(tag + ": " + String.format(java.util.Locale.US, format, args));
    }

    public static void error(String text) {
        logSevere(text);
    }
}
