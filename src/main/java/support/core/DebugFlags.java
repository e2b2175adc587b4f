package support.core;

/**
 * Global switches, false until set elsewhere. Only logEnabled is read in the shown code.
 */
public final class DebugFlags {

    public static boolean analyticsEnabled;
    public static boolean crashlyticsEnabled;
    public static boolean logEnabled;

    private DebugFlags() {
    }

    static {
        new DebugFlags();
    }
}
