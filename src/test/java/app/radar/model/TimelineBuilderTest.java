/*
 * Checks TimelineBuilder against capabilities built around a fixed now. slots produces the time
 * strings the builder reads, and labels turns the resulting frames into one string that can be
 * compared. One layer has only past 15-minute slots; the other has 15-minute slots from three
 * hours back to six hours ahead, then hourly slots for two days. The tests check which slots each
 * layer's rules pick, how the now frame is marked and which product each frame comes from.
 */
package app.radar.model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.foreca.model.Extent;
import rs.weather.radar.foreca.model.ImageData;
import rs.weather.radar.foreca.model.TimesData;
import s.a.i0.time.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The timeline rules on the time slots the radar API gives, with now at 12:00: a radar layer
 * observed every 15 minutes for 3 hours, the 15-minute precipitation layer from 09:00 to 18:00 and
 * hourly after that for two days, the hourly precipitation layer without a zone suffix.
 */
public class TimelineBuilderTest {
    private static final long NOW = DateUtils.parse("2026-12-14T12:00:00Z");
    private static final long MINUTE = 60000L;

    private static List<String> slots(long from, long to, long stepMinutes, boolean zone) {
        List<String> list = new ArrayList<>();
        // Both ends are inclusive, so NOW - 180 min to NOW in 15-minute steps gives 13 slots.
        // Without a zone, the last character of the formatted text is dropped.
        for (long t = from; t <= to; t += stepMinutes * MINUTE) {
            String text = DateUtils.format(t);
            list.add(zone ? text : text.substring(0, text.length() - 1));
        }
        return list;
    }

    private static TimesData precip15() {
        List<String> available = slots(NOW - 180 * MINUTE, NOW + 360 * MINUTE, 15, true);
        // The hourly part starts at +420 min, one hour after the 15-minute part ends at +360, so
        // no slot repeats.
        available.addAll(slots(NOW + 420 * MINUTE, NOW + 48 * 60 * MINUTE, 60, true));
        return new TimesData(available, 12);
    }

    private static CapabilitiesData capabilities() {
        return new CapabilitiesData(Arrays.asList(
                new ImageData(5, new TimesData(slots(NOW - 180 * MINUTE, NOW, 15, true), 12), new Extent(3, 10)),
                new ImageData(22, precip15(), new Extent(2, 8))));
    }

    /**
     * Each frame as "HH:mm", "+" for the next day, "*" for the now frame.
     */
    private static String labels(List<TimelineFrame> frames) {
        StringBuilder text = new StringBuilder();
        for (TimelineFrame frame : frames) {
            // A frame at or after NOW + 12 h gets a + prefix.
            text.append(text.length() == 0 ? "" : " ").append(frame.getTimestamp() >= NOW + 12 * 60 * MINUTE ? "+" : "")
                    .append(frame.getLabel()).append(frame.isNow ? "*" : "");
        }
        return text.toString();
    }

    @Test
    public void radarLayerTakesSixHalfHoursThenTheHourlyForecastThenTwoHourSteps() {
        List<TimelineFrame> frames = TimelineBuilder.INSTANCE.getTimeline(RadarLayer.FORECA_EU_RADAR, capabilities());
        assertEquals("09:00 09:30 10:00 10:30 11:00 11:30 12:00* 13:00 14:00 15:00 16:00 17:00 18:00"
                + " 20:00 22:00 +00:00 +02:00 +04:00 +06:00 +08:00 +10:00", labels(frames));
        // Index 6 is the now frame, still from the radar layer; the frame after it comes from the
        // 15-minute forecast layer.
        assertEquals(RadarLayer.FORECA_EU_RADAR, frames.get(6).product);
        assertEquals(RadarLayer.FORECA_PRECIP_FORECAST_15MIN, frames.get(7).product);
    }

    @Test
    public void precipitationLayerTakesHoursUpToThirteenFramesThenThreeHourSteps() {
        List<TimelineFrame> frames = TimelineBuilder.INSTANCE.getTimeline(RadarLayer.FORECA_PRECIP_FORECAST_15MIN, capabilities());
        assertEquals("12:00* 13:00 14:00 15:00 16:00 17:00 18:00 19:00 20:00 21:00 22:00 23:00 +00:00"
                + " +03:00 +06:00 +09:00 +12:00", labels(frames));
    }

    @Test
    public void hourlyLayerTakesAWindowAroundNowAndReadsItsSlotsAsGmt() {
        List<String> hourly = slots(NOW - 180 * MINUTE, NOW + 48 * 60 * MINUTE, 60, false);
        List<TimelineFrame> frames = TimelineBuilder.getTimelineFromTimes(RadarLayer.FORECA_PRECIP_FORECAST, new TimesData(hourly, 3));
        // Out of hourly slots from three hours back to two days ahead, only two hours before now
        // to four hours after are kept.
        assertEquals("10:00 11:00 12:00* 13:00 14:00 15:00 16:00", labels(frames));
    }

    @Test
    public void layerWithoutTimelineGivesNone() {
        assertNull(TimelineBuilder.INSTANCE.getTimeline(RadarLayer.NWS_RADAR, capabilities()));
        // Only an upper bound is checked here: at most ten frames from the 15-minute data.
        assertTrue(TimelineBuilder.getTimelineFromTimes(RadarLayer.FORECA_JAPAN_RADAR, precip15()).size() <= 10);
    }
}
