/*
 * Process-wide static switch, false until something sets it.
 */
package engine.ui.log;

/**
 * Switch for the engine's on-screen debug log.
 */
public final class DebugLog {
    public static boolean enabled;

    private DebugLog() {
    }
}
