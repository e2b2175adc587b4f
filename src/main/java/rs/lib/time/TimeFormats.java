/*
 * Chooses a clock pattern from the device's 24-hour setting, which is read anew on each call, and
 * hands that pattern to TimeFormat.parse.
 */
package rs.lib.time;

import android.text.format.DateFormat;

import app.core.RsSystemContext;
import s.a.i0.time.TimeFormat;

/**
 * Time formats that follow the device settings.
 */
public final class TimeFormats {
    private TimeFormats() {
    }

    /**
     * "HH:mm" when the device shows a 24-hour clock, else "h:mm".
     */
    public static TimeFormat createDefault() {
        boolean use24Hour = DateFormat.is24HourFormat(RsSystemContext.getInstance().getContext());
        return TimeFormat.parse(use24Hour ? "HH:mm" : "h:mm");
    }
}
