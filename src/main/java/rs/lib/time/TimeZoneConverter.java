/*
 * Reads and writes zone offsets in hours as "h:mm" text. For whole minutes, fromString and
 * toString undo each other: 5.5 gives "5:30", and "5:30" gives 5.5.
 */
package rs.lib.time;

/**
 * Time zones as the server writes them: hours and minutes from GMT, such as "1:00", "-5:00" or
 * "5:30".
 */
public final class TimeZoneConverter {
    private TimeZoneConverter() {
    }

    /**
     * The zone in hours, e.g. 5.5 for "5:30"; NaN for text that is not a zone.
     */
    public static float fromString(String text) {
        if (text == null) {
            return Float.NaN;
        }
        String value = text.trim();
        // The sign is taken off before splitting, so it applies to the minutes too: "-5:30" gives
        // -(5 + 30/60) = -5.5, not -4.5.
        boolean negative = value.startsWith("-");
        if (negative || value.startsWith("+")) {
            value = value.substring(1);
        }
        String[] parts = value.split(":");
        try {
            float hours = Integer.parseInt(parts[0]) + (parts.length > 1 ? Integer.parseInt(parts[1]) / 60f : 0);
            return negative ? -hours : hours;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    public static String toString(float timeZone) {
        // Works on the absolute value and writes the sign separately, so -0.5 gives "-0:30".
        // Rounding to whole minutes makes 5.999 give 359.94, then 360 minutes, written "6:00".
        int minutes = Math.round(Math.abs(timeZone) * 60);
        return (timeZone < 0 ? "-" : "") + minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
    }
}
