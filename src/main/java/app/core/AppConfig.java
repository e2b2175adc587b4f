/*
 * Holds the app's global switches as static fields and sends every log call through
 * support.core.Logger by level. Info and warning lines go to Logger.writeLog under a tag, which is
 * TAG when none is given. Debug lines go to Logger.logIfEnabled, and errors go to
 * Logger.logSevere, which takes no tag. Formatted variants build their text with String.format in
 * Locale.US, trace variants write only while debugEnabled is set, and the reporting methods also
 * hand a throwable to CrashReporter. The many aliases differ only in name and forward to these few
 * paths.
 */
package app.core;

import java.util.Locale;

import app.event.Event;
import app.event.Signal;
import support.core.CrashReporter;
import support.core.Logger;

/**
 * The app's config flags and log facade. Lines go through support.core.Logger, so they reach
 * logcat, the crash reporter's log and, when enabled, the log buffer.
 */
public final class AppConfig {
    /**
     * Default tag of the untagged methods (log, warn, logDebug, logStackTrace). Error lines carry
     * no tag; the tagged error forms put the tag into the text instead.
     */
    private static final String TAG = "YoPrint";

    public static boolean verbose;
    public static boolean debugEnabled;
    /**
     * Read by threadStatus and so by getSystemInfo; this class only reads these counters and never
     * writes them.
     */
    public static int runningThreads;
    public static int totalThreads;
    public static long activeDownloads;
    public static long totalDownloads;
    public static boolean traceEnabled;
    public static boolean crashReporting = true;
    public static boolean debugLogging = true;
    public static boolean profiling;
    /**
     * The length of the scene's time unit in ms (animations run in these units).
     */
    public static float timeUnitMs = 1;
    /**
     * The version code of the app's first launch on this device, -1 before it is known.
     */
    public static int installVersionCode = -1;
    /**
     * The HUD's pivot sits below the inspector's top (150 dp portrait, 120 dp landscape).
     */
    public static boolean extendedPivot;
    /**
     * The build shows no info bar at the bottom of the screen.
     */
    public static boolean infoBarDisabled;
    /**
     * The build shows no promotions.
     */
    public static boolean promoDisabled;
    /**
     * Dispatched with each line written to the log: an Event of type "log" whose target is the
     * line. Lines come from any thread; the dispatch is serialised on the signal.
     */
    private static final Signal<Event> logSignal = new Signal<>();

    private AppConfig() {
    }

    /**
     * The text is not run through String.format, so % signs in it are written as they are.
     */
    public static void log(String text) {
        Logger.writeLog(TAG, text);
    }

    public static void log(String tag, String text) {
        Logger.writeLog(tag, text);
    }

    /**
     * Both debug and logDebug(String) go to Logger.logIfEnabled, so the switch that decides
     * whether they print lives in Logger, not in debugEnabled as for logTrace.
     */
    public static void debug(String text) {
        logDebug(text);
    }

    public static void info(String text) {
        log(text);
    }

    /**
     * Formatting happens only when debugEnabled is true, so a disabled trace costs no
     * String.format. For example, logTrace("Net", "got %d", 3) writes "got 3" under Net only while
     * the flag is on.
     */
    public static void logTrace(String tag, String format, Object... args) {
        if (debugEnabled) {
            logInfo(tag, format, args);
        }
    }

    public static void logDebug(String text) {
        Logger.logIfEnabled(TAG, text);
    }

    public static void logInfo(String text) {
        log(text);
    }

    /**
     * A fault that the app survives: logged and sent to the crash reporter.
     */
    public static void reportError(Throwable e) {
        // The message and stack trace are logged first, through the same Logger path that feeds
        // the crash reporter's log, and then the throwable itself is reported.
        error(e.toString(), e);
        CrashReporter.report(e);
    }

    public static void logInfo(String tag, String format, Object... args) {
        // Locale.US keeps the output the same on every device: "%.1f" with 1.5 gives "1.5" even
        // where the device locale would give "1,5".
        Logger.writeLog(tag, String.format(Locale.US, format, args));
    }

    public static void logFormat(String tag, String format, Object... args) {
        logInfo(tag, format, args);
    }

    public static void warn(String text) {
        // The marker is part of the text, so warnings share writeLog with info lines and are told
        // apart only by the " [WARNING] " prefix.
        Logger.writeLog(TAG, " [WARNING] " + text);
    }

    public static void warning(String text) {
        warn(text);
    }

    public static void logWarning(String text) {
        warn(text);
    }

    /**
     * Joins the two parts with one space: logWarning("disk", "full") writes " [WARNING] disk
     * full".
     */
    public static void logWarning(String text, String details) {
        warn(text + " " + details);
    }

    public static void error(String text) {
        // Error lines take no tag; Logger.logSevere alone decides where they go.
        Logger.logSevere(text);
    }

    public static void error(String text, Throwable e) {
        // With a throwable, its stack trace follows the text after a line break. A null throwable
        // logs the text alone and never reaches formatStackTrace.
        Logger.logSevere(e == null ? text : text + "\n" + Logger.formatStackTrace(e));
    }

    public static void warnFormat(String tag, String format, Object... args) {
        Logger.writeLog(tag, " [WARNING] " + String.format(Locale.US, format, args));
    }

    public static Signal<Event> getLogSignal() {
        return logSignal;
    }

    public static void logError(String text) {
        error(text);
    }

    public static void logException(Throwable e) {
        // Logs only the stack trace, with no leading message, and sends nothing to the crash
        // reporter; reportError does both.
        Logger.logSevere(Logger.formatStackTrace(e));
    }

    public static void severe(String text) {
        error(text);
    }

    public static void recordException(Throwable e) {
        // Reports without logging anything, the counterpart of logException.
        CrashReporter.report(e);
    }

    public static void logStackTrace() {
        // Writes the current call path, as Logger.currentStackTrace formats it, under TAG without
        // any throwable.
        Logger.writeLog(TAG, Logger.currentStackTrace());
    }

    /**
     * Reports a problem that is not an exception to the crash reporter, with its details.
     */
    public static void report(String message, String details) {
        // The details go first as a separate entry keyed "details". The IllegalStateException is
        // created here, so its stack trace shows the call path into report.
        CrashReporter.report("details", details);
        CrashReporter.report(new IllegalStateException(message));
    }

    public static String threadStatus() {
        // With runningThreads 2 and totalThreads 5 this returns "threads running=2, total=5".
        return "threads running=" + runningThreads + ", total=" + totalThreads;
    }

    public static String getSystemInfo() {
        // Puts the platform API level and device model in front of threadStatus, giving for
        // example "android=33, model=X, threads running=2, total=5".
        return "android=" + android.os.Build.VERSION.SDK_INT + ", model=" + android.os.Build.MODEL
                + ", " + threadStatus();
    }

    // The landscape organizer's flags and log forms.
    /**
     * Landscape files live in the folder the user picks through the storage access framework
     * (LandscapeStorage) on Android 10 and later, where scoped storage applies.
     */
    public static boolean useScopedStorage = android.os.Build.VERSION.SDK_INT >= 29;
    public static boolean debugMode;
    /**
     * Landscape imports under way; an import task counts itself off when it finishes.
     */
    public static int runningTasks;

    public static void logDebug(String tag, String format, Object... args) {
        // Formats in Locale.US like logInfo, but hands the line to Logger.logIfEnabled, so it
        // obeys Logger's debug switch rather than debugEnabled.
        Logger.logIfEnabled(tag, String.format(Locale.US, format, args));
    }

    public static void logError(String text, Throwable e) {
        error(text, e);
    }

    public static void debug(String tag, String format, Object... args) {
        logDebug(tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        logInfo(tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        // The tag is folded into the text because logSevere takes none: error("Db", "row %d", 7)
        // writes "Db: row 7".
        error(tag + ": " + String.format(Locale.US, format, args));
    }

    public static void verbose(String tag, String format, Object... args) {
        // verbose, trace and traceFormat all end in logTrace, so they print only while
        // debugEnabled is set.
        logTrace(tag, format, args);
    }

    public static void severe(String tag, String text) {
        error(tag + ": " + text);
    }

    public static void trace(String tag, String text) {
        // The text is passed as the argument of "%s", not as the format, so % signs in it reach
        // the log unchanged.
        logTrace(tag, "%s", text);
    }

    public static void traceFormat(String tag, String format, Object... args) {
        logTrace(tag, format, args);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        logDebug(tag, format, args);
    }

    /**
     * A throwable alone logs its stack trace only, like logException, and is not reported.
     */
    public static void error(Throwable e) {
        logException(e);
    }

    public static void logf(String tag, String format, Object... args) {
        logInfo(tag, format, args);
    }

    public static void logWarning(String tag, String format, Object... args) {
        warnFormat(tag, format, args);
    }

    /**
     * Debug: cars keep their lane's direction, and the traffic side, whatever the country's.
     */
    public static boolean keepLaneDirection = false;
    public static boolean keepTrafficSide = false;

    /**
     * Debug modes of the main screen: the system bars hidden for good (back goes to the scene's
     * keys), or back locked.
     */
    public static boolean immersiveMode;
    public static boolean backLockedMode;

    /**
     * The app runs under an automated test or takes screenshots: no ads, consent or tutorials.
     */
    public static boolean isAutomatedTest;
    public static boolean isScreenshotMode;
    /**
     * A preview build: the tablet's footer stays hidden.
     */
    public static boolean isPreview;
    /**
     * The screen has an inset at its top (a cutout): the tablet HUD's disclosure point moves down.
     */
    public static boolean hasTopInset;
    /**
     * A forced size of the stage view in pixels, -1 for the whole screen.
     */
    public static int forcedWidth = -1;
    public static int forcedHeight = -1;
    /**
     * Landscapes of content URIs may be selected directly (debug).
     */
    public static boolean contentLandscapesEnabled;

    /**
     * Debug: the weather of the main screen's location is not updated.
     */
    public static boolean weatherUpdateDisabled;
}
