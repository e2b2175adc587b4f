/*
 * Checks the sun and moon calculators at one fixed place against almanac values: the sun's
 * position at the solstice, moon illumination and waxing at the four phases, and rise and set
 * times of both bodies. utc builds GMT epoch millis in the test year, and minutes turns the rise
 * and set values into minutes, so tolerances read in minutes.
 */
package app.astro.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/** Sun and moon for Greenwich, checked against almanac values for 2024. */
public class SunMoonTest {
    private static final GeoPosition GREENWICH = new GeoPosition(51.4769, -0.0005);

    private static long utc(int month, int day, int hour, int minute) {
        // clear() zeroes the seconds and millis, which set leaves untouched. Months are passed as
        // month - 1 because Calendar counts them from 0.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(2024, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static double minutes(long offsetMillis) {
        // For example, a value of 16,980,000 ms gives 283 minutes, which is 4*60+43, the sunrise
        // expected below.
        return offsetMillis / 60000.0;
    }

    @Test
    public void positionsPhasesAndRiseSet() {
        MoonPhaseCalculator calculator = new MoonPhaseCalculator();
        // Solstice noon: the sun stands due south at 90 - 51.48 + 23.44 degrees.
        calculator.setTime(utc(6, 21, 12, 0));
        MoonPhaseData data = calculator.computePhase(GREENWICH);
        // Azimuth 180 is due south, with 1.5 degrees of slack.
        assertEquals(180, data.sun.azimuth, 1.5);
        assertEquals(61.96, data.sun.elevation, 0.2);

        // Full moon 22 Jun 01:08 UTC: fully lit, low in the south.
        calculator.setTime(utc(6, 22, 1, 8));
        data = calculator.computePhase(GREENWICH);
        // Illumination is a fraction: 1 is fully lit and 0 is new.
        assertEquals(1, data.illumination, 0.001);
        assertEquals(195, data.moon.azimuth, 5);
        // New moon 5 Jul 22:57 UTC, first quarter 14 Jun 05:18 UTC, last quarter 28 Jun 21:53 UTC.
        calculator = new MoonPhaseCalculator();
        calculator.setTime(utc(7, 5, 22, 57));
        assertEquals(0, calculator.computePhase(GREENWICH).illumination, 0.001);
        calculator = new MoonPhaseCalculator();
        calculator.setTime(utc(6, 14, 5, 18));
        data = calculator.computePhase(GREENWICH);
        // Both quarters are half lit, so waxing is the only thing telling the first from the last.
        assertEquals(0.5, data.illumination, 0.01);
        assertTrue(data.waxing);
        calculator = new MoonPhaseCalculator();
        calculator.setTime(utc(6, 28, 21, 53));
        data = calculator.computePhase(GREENWICH);
        assertEquals(0.5, data.illumination, 0.01);
        assertFalse(data.waxing);

        // 21 Jun, British summer time (GMT+1): sunrise 04:43, sunset 21:21.
        RiseSetCalculator sun = new RiseSetCalculator(GREENWICH, utc(6, 21, 0, 0), 1, "sunRiseSet");
        assertEquals(4 * 60 + 43, minutes(sun.getRiseMillis()), 2);
        assertEquals(21 * 60 + 21, minutes(sun.getSetMillis()), 2);
        // The eve of the full moon: the moon rises after sunset and sets before sunrise.
        RiseSetCalculator moon = new RiseSetCalculator(GREENWICH, utc(6, 21, 0, 0), 1, "moonRiseSet");
        // The moon gets wider tolerances, 20 and 25 minutes. Its set, at 3*60+30 = 210 minutes,
        // falls earlier in the day than its rise at 1310.
        assertEquals(21 * 60 + 50, minutes(moon.getRiseMillis()), 20);
        assertEquals(3 * 60 + 30, minutes(moon.getSetMillis()), 25);
    }
}
