/*
 * Process-wide static switch, false until something sets it.
 */
package engine.core.flags;

/**
 * Debug switch of the engine's stage (the scene's display tree).
 */
public final class StageFlags {
    public static boolean debugEnabled;

    private StageFlags() {
    }
}
