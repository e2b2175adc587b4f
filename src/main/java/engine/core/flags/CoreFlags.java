/*
 * Process-wide static switch, false until something sets it.
 */
package engine.core.flags;

/**
 * Debug switch of the engine's core.
 */
public final class CoreFlags {
    public static boolean debugEnabled;

    private CoreFlags() {
    }
}
