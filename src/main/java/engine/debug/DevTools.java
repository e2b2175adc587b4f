/*
 * Process-wide static switch, false until something sets it.
 */
package engine.debug;

/**
 * Switch for the engine's developer tools.
 */
public final class DevTools {
    public static boolean enabled;

    private DevTools() {
    }
}
