package app.core;

import support.core.Logger;

/**
 * The app's log facade.
 */
public final class AppConfig {
    private AppConfig() {
    }

    public static void warn(String text) {
        Logger.writeLog("YoPrint", " [WARNING] " + text);
    }

    public static void error(String text) {
        Logger.logSevere(text);
    }

    public static void logStackTrace() {
        Logger.writeLog("YoPrint", Logger.currentStackTrace());
    }
}
