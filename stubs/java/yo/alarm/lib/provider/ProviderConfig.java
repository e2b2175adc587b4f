package yo.alarm.lib.provider;

/**
 * Stand-in for the alarm clock's content provider settings (the DeskClock-based alarms are not
 * part of this build): it keeps the authority the host names.
 */
public final class ProviderConfig {
    private static String authority;

    private ProviderConfig() {
    }

    public static void setAuthority(String value) {
        authority = value;
    }

    public static String getAuthority() {
        return authority;
    }
}
