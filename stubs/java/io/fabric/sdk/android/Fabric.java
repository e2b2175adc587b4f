package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric crash-reporting kit, which cannot be had here: it is never running.
 */
public final class Fabric {
    private Fabric() {
    }

    public static boolean isInitialized() {
        // Always false, unlike the real kit once Fabric.with has run.
        return false;
    }
}
