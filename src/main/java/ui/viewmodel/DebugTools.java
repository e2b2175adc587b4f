/*
 * A single static call writes one log line under the "DebugTools" tag: the system info and the
 * thread status, joined by a comma.
 */
package ui.viewmodel;

import app.core.AppConfig;

/**
 * The debug build's checks at the main screen's start: the system's state goes to the log.
 */
public final class DebugTools {
    private DebugTools() {
    }

    public static void runTests() {
        AppConfig.log("DebugTools", AppConfig.getSystemInfo() + ", " + AppConfig.threadStatus());
    }
}
