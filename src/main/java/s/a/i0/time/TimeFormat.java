/*
 * Turns a millisecond count into clock text, using pattern letters for hour, minute and second
 * plus one separator; parse builds such formats from strings like "HH:mm:ss". The hour format
 * decides the mode: "H" or "HH" give 24-hour output, and anything else gives 12-hour output with
 * an am/pm marker. Each field is taken from ms modulo a day with no time zone, so 13 h 5 min is
 * 47,100,000 ms. The atMax flag replaces fields with fixed values: 23 or 12 for the hour and 58
 * for minutes and seconds.
 */
package s.a.i0.time;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.util.StringUtil;
import support.core.Logger;

public final class TimeFormat {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * These defaults give "HH:mm:ss" with ":"; parse returns them for a null string and keeps the
     * default second format when a pattern ends early.
     */
    private String hourFormat = "HH";
    private String minuteFormat = "mm";
    private String secondFormat = "ss";
    private String separator = ":";

    public final void setHourFormat(String setterValue) {
        Intrinsics.checkParameterIsNotNull(setterValue, "<set-?>");
        this.hourFormat = setterValue;
    }

    public final void setMinuteFormat(String setterValue) {
        Intrinsics.checkParameterIsNotNull(setterValue, "<set-?>");
        this.minuteFormat = setterValue;
    }

    public final void setSeparator(String setterValue) {
        Intrinsics.checkParameterIsNotNull(setterValue, "<set-?>");
        this.separator = setterValue;
    }

    public final void setSecondFormat(String setterValue) {
        Intrinsics.checkParameterIsNotNull(setterValue, "<set-?>");
        this.secondFormat = setterValue;
    }

    private final String formatMinutes(long ms, boolean atMax) {
        // For example, 5,430,000 ms is 90 minutes, which leaves 30; with "mm" the value goes
        // through twoDigits, and with any other format it is printed as is.
        int minutes = (int) (ms / 60000) % 60;
        if (atMax) {
            minutes = 58;
        }
        String hours = "" + minutes;
        return ("" + (Intrinsics.areEqual((Object) "mm", (Object) this.minuteFormat) ? StringUtil.INSTANCE.twoDigits(minutes) : hours));
    }

    public final String getSeparator() {
        return this.separator;
    }

    /**
     * Returns the hour and ":00" in 24-hour mode, or the hour and the marker in 12-hour mode: 15 h
     * gives "15:00" with "HH" and "3 pm" with "h".
     */
    public final String formatTime(long ms) {
        String result = formatHour(ms, false);
        if (use24Hour()) {
            return result + ":00";
        }
        String suf = amPmMarker(ms, false);
        if (!Intrinsics.areEqual((Object) "", (Object) suf)) {
            String str = result + " ";
            return str + suf;
        }
        return result + ":00";
    }

    /**
     * Bit 8 in mask resets atMax to false; formatFull(ms, withSeconds, withAmPm) always passes
     * that bit.
     */
    public static /* synthetic */ String formatFull$default(TimeFormat timeFormat, long ms, boolean withSeconds, boolean withAmPm, boolean atMax, int mask, Object marker) {
        if ((mask & 8) != 0) {
            atMax = false;
        }
        return timeFormat.formatFull(ms, withSeconds, withAmPm, atMax);
    }

    public final String formatFull(long ms, boolean withSeconds, boolean withAmPm, boolean atMax) {
        // Begins with the hour and the separator, for example "13:" for 47,100,000 ms with "HH".
        String out = Intrinsics.stringPlus(formatHour(ms, atMax), (Object) this.separator);
        // Only the minute formats "m" and "mm" produce output; any other makes the method return
        // null.
        if (Intrinsics.areEqual((Object) this.minuteFormat, (Object) "m") || Intrinsics.areEqual((Object) this.minuteFormat, (Object) "mm")) {
            out = Intrinsics.stringPlus(out, (Object) formatMinutes(ms, atMax));
            // Seconds appear only when requested and when the second format is "s" or "ss".
            if (withSeconds && (Intrinsics.areEqual((Object) "s", (Object) this.secondFormat) || Intrinsics.areEqual((Object) "ss", (Object) this.secondFormat))) {
                out = Intrinsics.stringPlus(out, (Object) this.separator);
                // For example, 47,130,000 ms is 47130 s, whose remainder by 60 is 30.
                int seconds = (int) (ms / 1000) % 60;
                if (atMax) {
                    seconds = 58;
                }
                String secondsString = "" + seconds;
                out = Intrinsics.stringPlus(out, (Object) ("" + (Intrinsics.areEqual((Object) "ss", (Object) this.secondFormat) ? StringUtil.INSTANCE.twoDigits(seconds) : secondsString)));
            }
            if (withAmPm) {
                // The marker follows a space; in 24-hour mode the marker is empty, which leaves a
                // trailing space.
                return Intrinsics.stringPlus(out, (Object) (" " + amPmMarker(ms, atMax)));
            }
            return out;
        }
        return null;
    }

    /**
     * Bit 2 in mask resets atMax to false, as formatHour(ms) passes.
     */
    public static /* synthetic */ String formatHour$default(TimeFormat timeFormat, long ms, boolean atMax, int mask, Object marker) {
        if ((mask & 2) != 0) {
            atMax = false;
        }
        return timeFormat.formatHour(ms, atMax);
    }

    public final String formatHour(long ms, boolean atMax) {
        // For example, 47,100,000 ms gives hour 13.
        int hours = (int) (ms / 3600000) % 24;
        if (use24Hour()) {
            int h = atMax ? 23 : hours;
            String hours2 = "" + h;
            return "" + (Intrinsics.areEqual((Object) "HH", (Object) this.hourFormat) ? StringUtil.INSTANCE.twoDigits(h) : hours2);
        }
        // In 12-hour mode, 0 maps to 12 and 13 maps to 1; atMax starts from 12, which also prints
        // as 12. Only "hh" goes through twoDigits.
        int h2 = (atMax ? 12 : hours) % 12;
        if (h2 == 0) {
            h2 = 12;
        }
        String hours3 = "" + h2;
        return "" + (Intrinsics.areEqual((Object) "hh", (Object) this.hourFormat) ? StringUtil.INSTANCE.twoDigits(h2) : hours3);
    }

    /**
     * Bit 2 in mask resets always to false.
     */
    public static /* synthetic */ String amPmMarker$default(TimeFormat timeFormat, long ms, boolean always, int mask, Object marker) {
        if ((mask & 2) != 0) {
            always = false;
        }
        return timeFormat.amPmMarker(ms, always);
    }

    /**
     * Gives "am" for hours 0 to 11 and "pm" otherwise. In 24-hour mode it is always empty, whatever
     * the always flag.
     */
    public final String amPmMarker(long ms, boolean always) {
        String marker = "";
        if (!use24Hour()) {
            // For non-negative ms the hour is 0 to 23, so hour 13 gives "pm".
            int hours = (int) ((ms / 3600000) % ((long) 24));
            if ((0 <= hours && hours <= 11) || hours == 24) {
                marker = "am";
            } else {
                marker = "pm";
            }
            // In 12-hour mode the always flag forces "am" whatever the hour.
            if (always) {
                return "am";
            }
        }
        return marker;
    }

    public final boolean use24Hour() {
        // Every formatter uses this mode check; "h", "hh" or any other string means 12-hour.
        return Intrinsics.areEqual((Object) "H", (Object) this.hourFormat) || Intrinsics.areEqual((Object) "HH", (Object) this.hourFormat);
    }

    public static final TimeFormat parse(String str) {
        return Companion.parse(str);
    }

    /**
     * Hours and minutes with the am/pm marker, as the callers of the three-argument overload ask.
     */
    public final String formatFull(long ms) {
        return formatFull(ms, false, true);
    }

    public final String formatFull(long ms, boolean withSeconds, boolean withAmPm) {
        return formatFull$default(this, ms, withSeconds, withAmPm, false, 8, (Object) null);
    }

    public final String formatHour(long ms) {
        return formatHour$default(this, ms, false, 2, (Object) null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Reads a pattern such as "HH:mm:ss" left to right. A null string gives the default
         * format; a string without an hour or minute letter where one is expected gives null. A
         * string that ends before the minutes, or right after the separator that follows them,
         * throws StringIndexOutOfBoundsException.
         */
        private final TimeFormat parseFast(String strValue) {
            int skips = 0;
            TimeFormat sense = new TimeFormat();
            if (strValue == null) {
                Logger.logSevere("TimeFormat.parseFast(), string missing");
                return sense;
            }
            // strIndex always points just past the character held in c.
            int strIndex = 1;
            char c = strValue.charAt(0);
            // Skips at most five leading characters while looking for an hour letter; "HH:mm:ss"
            // needs no skips.
            while (skips < 5 && Character.toLowerCase(c) != 'h') {
                c = strValue.charAt(strIndex);
                skips++;
                strIndex++;
            }
            if (Character.toLowerCase(c) != 'h') {
                return null;
            }
            // For "HH:mm:ss" this gives hours "HH", separator ":", minutes "mm" and seconds "ss",
            // read from indexes 0-1, 2, 3-4 and 6-7.
            String hours = String.valueOf(c);
            // Whatever single character follows the hour letters becomes the separator, for
            // example ":" in "h:mm a".
            char c2 = strValue.charAt(strIndex);
            int strIndex2 = strIndex + 1;
            if (Character.toLowerCase(c2) == 'h') {
                hours = hours + c2;
                c2 = strValue.charAt(strIndex2);
                strIndex2++;
            }
            sense.setHourFormat(hours);
            sense.setSeparator(String.valueOf(c2));
            char c3 = strValue.charAt(strIndex2);
            int strIndex3 = strIndex2 + 1;
            if (Character.toLowerCase(c3) != 'm') {
                return null;
            }
            String minutes = String.valueOf(c3);
            // Reading past the end gives a space, so a pattern ending in a single minute letter
            // stops cleanly.
            char c4 = strIndex3 < strValue.length() ? strValue.charAt(strIndex3) : ' ';
            int strIndex4 = strIndex3;
            if (Character.toLowerCase(c4) == 'm') {
                minutes = minutes + c4;
                strIndex4++;
            }
            sense.setMinuteFormat(minutes);
            // A pattern such as "HH:mm" ends here and keeps the default "ss" second format.
            if (strIndex4 == strValue.length()) {
                return sense;
            }
            int strIndex5 = strIndex4 + 1;
            // Any character other than the separator ends parsing without seconds: for "h:mm a",
            // the space after "mm" returns hour "h", separator ":" and minutes "mm".
            if (!Intrinsics.areEqual((Object) String.valueOf(strValue.charAt(strIndex4)), (Object) sense.getSeparator())) {
                return sense;
            }
            char c5 = strValue.charAt(strIndex5);
            int strIndex6 = strIndex5 + 1;
            // After the second separator, a character that is not an s makes the whole pattern
            // invalid.
            if (Character.toLowerCase(c5) != 's') {
                return null;
            }
            String seconds = String.valueOf(c5);
            // Reading past the end gives a space, so a single "s" at the end is accepted.
            char c6 = strIndex6 < strValue.length() ? strValue.charAt(strIndex6) : ' ';
            if (Character.toLowerCase(c6) == 's') {
                seconds = seconds + c6;
            }
            sense.setSecondFormat(seconds);
            return sense;
        }

        public final TimeFormat parse(String strValue) {
            return parseFast(strValue);
        }
    }
}
