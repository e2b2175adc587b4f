package support.core;

/**
 * Global switches, false until set elsewhere. enabled marks a debug session (request log listing, location info jobs).
 */
public final class DebugFlags {

    public static boolean analyticsEnabled;
    public static boolean crashlyticsEnabled;
    public static boolean logEnabled;
    public static boolean enabled;

    private DebugFlags() {
    }

    static {
        new DebugFlags();
    }

    /**
     * A build for automated tests: both editions may be installed side by side.
     */
    public static boolean isTestBuild;
}
