/*
 * Tests LocaleManager's JSON translation files, lookup with fallback, placeholder formatting and
 * the right-to-left flag, then DateNames and TimeFormat. The json helper turns a literal into a
 * UTF-8 stream for loadLocale. LocaleManager is used through static calls, so each test sets the
 * system locale, loads its files and selects a locale before any assertion. The day-name test also
 * calls DateNames.reset after selecting its locale and before reading any name.
 */
package app.i18n;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s.a.i0.time.TimeFormat;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {
    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    @Test
    public void localeFileTranslateAndFormat() {
        LocaleManager.setSystemLocale("de-DE");
        // "en" is loaded next to "de" so a key that "de" lacks has a second place to be found
        // before the key itself is returned.
        LocaleManager.loadLocale(json("{\"wind_gust\": \"Gusts\"}"), "en");
        LocaleManager.loadLocale(json("{\"Options\": \"Optionen\", \"Wind {0} from {1}\": \"Wind {0} aus {1}\","
                + " \"count\": 3}"), "de");
        LocaleManager.setLocale("de");

        assertEquals("Optionen", LocaleManager.translate("Options"));
        assertEquals("Gusts", LocaleManager.translate("wind_gust"));   // falls back to "en"
        assertEquals("Rain", LocaleManager.translate("Rain"));         // then to the key
        assertEquals("count", LocaleManager.translate("count"));       // non-string values are skipped
        // The pattern is translated first and then filled in: "Wind {0} from {1}" becomes "Wind
        // {0} aus {1}", and the arguments give "Wind 5 m/s aus N".
        assertEquals("Wind 5 m/s aus N", LocaleManager.format("Wind {0} from {1}", "5 m/s", "N"));
        assertFalse(LocaleManager.rtlLayout);
        // "fa-IR" is a right-to-left locale, so selecting it must set rtlLayout, which was false
        // for "de".
        LocaleManager.setLocale("fa-IR");
        assertTrue(LocaleManager.rtlLayout);
        // A bad index drops only its own placeholder, not the valid one after it.
        assertEquals(", a", LocaleManager.format("{2}, {0}", "a"));
    }

    @Test
    public void dayAndMonthNamesAndTimeFormat() {
        LocaleManager.setSystemLocale("fi-FI");
        LocaleManager.loadLocale(json("{\"Monday\": \"maanantai\", \"Tuesday\": \"tiistai\","
                + " \"January\": \"tammikuu\", \"Mo\": \"ma\"}"), "fi");
        LocaleManager.setLocale("fi");
        DateNames.reset();

        assertEquals("maanantai", DateNames.getLongDayNames().get(1));
        // Short names are the first three letters of the translated long name: "maanantai" gives
        // "maa" and "tammikuu" gives "tam". Index 1 of the day lists is Monday; index 0 of the
        // month lists is January.
        assertEquals("maa", DateNames.getShortDayNames().get(1));
        assertEquals("tammikuu", DateNames.getLongMonthNames().get(0));
        assertEquals("tam", DateNames.getShortMonthNames().get(0));
        long monday15thNoonGmt = 1705320000000L; // 2024-01-15 12:00 GMT
        // The locale sets the label order: "fi" puts the day abbreviation ("ma", the translation
        // of "Mo") before the day of the month, and "ja" puts it after.
        assertEquals("ma 15", DateNames.formatDateLabel(monday15thNoonGmt, "fi"));
        assertEquals("15 ma", DateNames.formatDateLabel(monday15thNoonGmt, "ja"));

        // Times are milliseconds since midnight: 15:05 is 905 minutes, that is 54,300,000 ms.
        long afternoon = (15 * 60 + 5) * 60000L, halfPastMidnight = 30 * 60000L, morning = (9 * 60 + 5) * 60000L;
        TimeFormat twelveHour = TimeFormat.parse("h:mm");
        assertEquals("3:05 pm", twelveHour.formatFull(afternoon, false, true));
        // In the twelve-hour format, 00:30 must read 12:30 am, not 0:30. "HH" pads 9 to "09".
        assertEquals("12:30 am", twelveHour.formatFull(halfPastMidnight, false, true));
        assertEquals("3:05 pm", twelveHour.formatFull(afternoon));
        TimeFormat twentyFourHour = TimeFormat.parse("HH:mm");
        assertEquals("15:05", twentyFourHour.formatFull(afternoon, false, false));
        assertEquals("09:05", twentyFourHour.formatFull(morning, false, false));

        // An untranslated two-letter name comes from the translated day name ("tiistai"), not English.
        assertEquals("ti", DateNames.getTwoLetterDayNames().get(2));
    }
}
