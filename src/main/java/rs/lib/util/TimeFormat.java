/*
 * Shortens counts to one decimal with a K or M suffix. Locale.US keeps the decimal point a dot
 * whatever the device language.
 */
package rs.lib.util;

import java.util.Locale;

/**
 * Formats counts for short labels: 999, 1.2K, 3.4M.
 */
public final class TimeFormat {
    public static final TimeFormat DEFAULT = new TimeFormat();

    public String format(long value) {
        if (value < 1000) {
            return Long.toString(value);
        }
        if (value < 1000000) {
            // 1,234 / 1000.0 = 1.234, written "1.2K".
            return String.format(Locale.US, "%.1fK", value / 1000.0);
        }
        return String.format(Locale.US, "%.1fM", value / 1000000.0);
    }
}
