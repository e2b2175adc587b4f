/*
 * Turns an age in seconds into a translated phrase in minutes, hours or days, using the largest
 * unit that holds a whole count.
 */
package rs.lib.time;

import app.i18n.LocaleManager;

/**
 * Writes durations for people to read.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * An age in seconds as its largest whole unit, e.g. "5 min ago", "3 hours ago".
     */
    public static String formatAge(long seconds) {
        // Integer division truncates, so 90 s is 1 minute. An age under a minute, or a negative
        // age, still shows "1 min ago" through the max.
        long minutes = seconds / 60;
        if (minutes < 60) {
            return LocaleManager.format(LocaleManager.translate("{0} min ago"), "" + Math.max(1, minutes));
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return LocaleManager.format(LocaleManager.translate("{0} hours ago"), "" + hours);
        }
        // 200,000 s is 3,333 minutes, which is 55 hours, shown as "2 days ago".
        return LocaleManager.format(LocaleManager.translate("{0} days ago"), "" + hours / 24);
    }
}
