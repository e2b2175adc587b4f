/*
 * Turns the time slots that capabilities data lists for a layer into timeline frames, oldest
 * first, and flags the frame at the current slot index as now. getTimeline picks a builder by
 * layer: radar layers use buildRadarTimeline, which joins the radar's own past slots with future
 * slots from the 15-minute precipitation layer, and precipitation layers go through
 * getTimelineFromTimes. Most builders start from the slot at TimesData.current, prepend past
 * frames while walking backward and append future frames while walking forward. They keep only
 * some slots, judged by minute of hour and by the gap to a neighbouring slot or frame, and stop at
 * a frame cap set for each pass.
 */
package app.radar.model;

import java.util.ArrayList;
import java.util.List;

import app.radar.model.range.TileRange;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.foreca.model.ImageData;
import rs.weather.radar.foreca.model.TimesData;
import s.a.i0.time.DateUtils;

public final class TimelineBuilder
{

    /**
     * Single shared instance; the static getTimelineFromTimes calls the builders through it.
     */
    public static final TimelineBuilder INSTANCE = new TimelineBuilder();
    
    private TimelineBuilder()
    {
    }
    
    private List<TimelineFrame> buildRadarTimeline(RadarLayer layer, CapabilitiesData data)
    {
        ArrayList<TimelineFrame> result = new ArrayList<>();
    
        // If the image data, times or slot list is missing, this throws IllegalStateException, and
        // the 15-minute layer below is checked the same way.
        ImageData imageData = data.getImageData(layer.getLayerId());
        if (imageData == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        TimesData times = imageData.times;
        if (times == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        List<String> available = times.available;
    
        if (available == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        // times.current must be a valid index into available, or get throws; this slot is the
        // anchor that later passes measure from.
        String s = available.get(times.current);
        long parseTime = DateUtils.parseTime(s);
        
        TimelineFrame moment = new TimelineFrame(parseTime);
        moment.product = layer;
        moment.isNow = true;
        result.add(moment);
    
        TimelineFrame halfHourMoment;
        List<TimelineFrame> halfHourStack = new ArrayList<>();
        
        
        // Past frames are inserted at index 0, so the list stays oldest first and the now frame
        // stays last until future frames are appended; the pass stops after 6 past frames or 21
        // frames in all.
        for (int i = times.current - 1; i >= 0; i--)
        {
            if (result.size() >= 21)
                break;
            
            if (halfHourStack.size() >= 6)
                break;
            
            String slotTimestamp = available.get(i);
            long whatever = DateUtils.parseTime(slotTimestamp);
            // For example, 11:30:00 and 11:00:00 qualify, while 11:15:00 and 11:30:20 are skipped.
            if (DateUtils.getMinuteOfHour(whatever) == 0 || DateUtils.getMinuteOfHour(whatever) == 30)
            {
                if (DateUtils.getSecond(whatever) == 0)
                {
                    halfHourMoment = new TimelineFrame(whatever);
                    halfHourMoment.product = layer;
                    result.add(0, halfHourMoment);
                    halfHourStack.add(halfHourMoment);
                }
            }
        }
        // Future frames come from the 15-minute precipitation layer and its own current index, not
        // from the radar layer.
        RadarLayer product15Min = RadarLayer.FORECA_PRECIP_FORECAST_15MIN;
        ImageData imageData1 = data.getImageData(product15Min.getLayerId());
        if (imageData1 == null)
            throw new IllegalStateException("Required value was null.".toString());
    
        TimesData times2 = imageData1.times;
    
        if (times2 == null)
            throw new IllegalStateException("Required value was null.".toString());
    
        List<String> available2 = times2.available;
    
        if (available2 == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        // halfHourStack counts only the frames added by the running pass, so it is cleared between
        // passes.
        halfHourStack.clear();
        
        // index of the last slot fully examined by the 15-minute pass
        int fiveMinuteIndex = times2.current + 1;
    
        // Past frames went in at the front, so the last element is still the radar now frame; the
        // gaps in the dense pass start from it.
        long lastTimestamp = result.get(result.size() - 1).getTimestamp();
    
        // Dense pass: walks forward from the slot after the 15-minute layer's current index and
        // appends top-of-hour slots, up to 12 of them. A slot more than 15 minutes, as TileRange
        // reports, after the slot before it ends the pass; if that happens on the first slot,
        // fiveMinuteIndex keeps its start value.
        for (int i = times2.current + 1; i < available2.size(); i++)
        {
            if (result.size() >= 21)
                break;
            
            if (halfHourStack.size() >= 12)
                break;
            
            String slotTimestamp = available2.get(i);
            long whatever = DateUtils.parseTime(slotTimestamp);
            
            if (TileRange.of(whatever - lastTimestamp).getMinutes() > 15)
                break;
            
            if (DateUtils.getMinuteOfHour(whatever) == 0)
            {
                halfHourMoment = new TimelineFrame(whatever);
                halfHourMoment.product = product15Min;
                result.add(halfHourMoment);
                halfHourStack.add(halfHourMoment);
            }
            
            lastTimestamp = whatever;
            fiveMinuteIndex = i;
        }
    
        halfHourStack.clear();
        
        // Sparse pass: keeps top-of-hour slots at least 2 hours after the last frame; with the
        // last frame at 14:00, 15:00 is skipped, 16:00 appended, then 17:00 skipped and 18:00
        // appended.
        for (int i = fiveMinuteIndex; i < available2.size(); i++)
        {
            if (result.size() >= 21)
                break;
            
            if (halfHourStack.size() >= 12)
                break;
            
            // The span from now to the last frame is checked before a slot is added, so the last
            // frame appended can lie one step past 24 hours after now.
            if (TileRange.of(
                    result.get(result.size() - 1).getTimestamp()
                            - moment.getTimestamp())
                    .getHours() > 24)
                break;
    
            String s2 = available2.get(i);
            long whatever = DateUtils.parseTime(s2);
    
            if (!(DateUtils.getMinuteOfHour(whatever) == 0))
                continue;
            // The slot at fiveMinuteIndex is walked again here; if the dense pass appended it, its
            // gap is 0 hours and it is skipped.
            if (TileRange.of(whatever - result.get(result.size() - 1).getTimestamp()).getHours() < 2)
                continue;
            
            {
                halfHourMoment = new TimelineFrame(whatever);
                halfHourMoment.product = product15Min;
                result.add(halfHourMoment);
                halfHourStack.add(halfHourMoment);
            }
        }
        return result;
    }
    
    /**
     * Builds the timeline for the 15-minute precipitation layer: the now frame, then top-of-hour
     * future frames in a dense pass up to 13 frames and a sparse pass up to 17.
     */
    private List<TimelineFrame> buildPrecipTimeline(RadarLayer layer, TimesData data)
    {
        ArrayList<TimelineFrame> result = new ArrayList<>();
    
        List<String> available = data.available;
    
        if (available == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        int now = data.current;
        
        String s = available.get(now);
        long parseTime = DateUtils.parseTime(s);
        
        TimelineFrame moment = new TimelineFrame(parseTime);
        moment.product = layer;
        moment.isNow = true;
        
        result.add(moment);
    
        TimelineFrame halfHourMoment;
    
        for (int i = now; i >= 0; i--)
        {
            if (result.size() >= 1)
                break;
            
            long whatever = DateUtils.parseTime(available.get(i));
            
            if (whatever < moment.getTimestamp() &&
                    (DateUtils.getMinuteOfHour(whatever) == 0 && DateUtils.getSecond(whatever) == 0))
            {
                halfHourMoment = new TimelineFrame(whatever);
                halfHourMoment.product = layer;
                result.add(0, halfHourMoment);
            }
        }
    
        // future
        long previousTimestamp = moment.getTimestamp();
        int futureIndex = now;
        // Appends top-of-hour slots later than now whose gap to the slot just before is at most 1
        // hour, as TileRange reports. previousTimestamp moves on every slot, added or not, so the
        // gap runs slot to slot, and futureIndex ends at the last slot appended, or at now if none
        // was.
        for (int i = now; i < available.size(); i++)
        {
            if (result.size() >= 13)
                break;
        
            String s2 = available.get(i);
        
            long whatever = DateUtils.parseTime(s2);
        
            if (whatever > moment.getTimestamp() &&
                    TileRange.of(whatever - previousTimestamp).getHours() <= 1 &&
                    DateUtils.getMinuteOfHour(whatever) == 0 &&
                    DateUtils.getSecond(whatever) == 0)
            {
                halfHourMoment = new TimelineFrame(whatever);
                halfHourMoment.product = layer;
                result.add(halfHourMoment);
    
                futureIndex = i;
            }
            
            previousTimestamp = whatever;
        }
        
        // previousHour starts at the last frame and then follows the most recent top-of-hour slot
        // walked; it can be added as a bridging frame below.
        long lastTimestamp = result.get(result.size() - 1).getTimestamp();
        long previousHour = lastTimestamp;
    
        // The first slot walked is normally the last frame itself, 0 hours away, so it only sets
        // previousHour.
        for (int i = futureIndex; i < available.size(); i++)
        {
            if (result.size() >= 17)
                break;
    
            String s2 = available.get(i);
    
            long whatever = DateUtils.parseTime(s2);
            
            if (DateUtils.getMinuteOfHour(whatever) != 0)
                continue;
            // A slot exactly 3 hours after the last frame is added. If the source skips past 3
            // hours, for example 12:00 then 16:00, the preceding full hour is added first unless
            // it is already the last frame, and then the slot itself.
            if (TileRange.of(whatever - lastTimestamp).getHours() == 3)
            {
                halfHourMoment = new TimelineFrame(whatever);
                
                halfHourMoment.product = layer;
                result.add(halfHourMoment);
    
                lastTimestamp = whatever;
            }
            else if (TileRange.of(whatever - lastTimestamp).getHours() > 3)
            {
                // This check keeps the last frame from being added twice; for 12:00 followed
                // directly by 16:00, only 16:00 is appended.
                if (previousHour != lastTimestamp)
                {
                    halfHourMoment = new TimelineFrame(previousHour);
                    halfHourMoment.product = layer;
                    result.add(halfHourMoment);
                }
                halfHourMoment = new TimelineFrame(whatever);
                halfHourMoment.product = layer;
                result.add(halfHourMoment);
    
                lastTimestamp = whatever;
            }
            
            // This is reached only for top-of-hour slots, since all others hit the continue above.
            previousHour = whatever;
        }
        
        return result;
    }
    
    /**
     * Builds a half-hour timeline: now, up to 6 earlier frames and future frames up to 10 in all.
     */
    private List<TimelineFrame> buildShortTimeline(RadarLayer layer, TimesData data)
    {
        ArrayList<TimelineFrame> result = new ArrayList<>();
        
        
        List<String> available = data.available;
        
        if (available == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        
        int now = data.current;
        
        String s = available.get(now);
        long parseTime = DateUtils.parseTime(s);
        
        TimelineFrame moment = new TimelineFrame(parseTime);
        moment.product = layer;
        moment.isNow = true;
    
        result.add(moment);
        
        
        //past
        
        for (int i = now - 1; i >= 0; i--)
        {
            // Only slots at :00 or :30 with zero seconds are prepended, so with the now frame the
            // past part holds at most 7 frames.
            if (result.size() >= 7)
                break;
            
            String slotTimestamp = available.get(i);
    
            long whatever = DateUtils.parseTime(slotTimestamp);
            
            if (DateUtils.getMinuteOfHour(whatever) == 0 ||
                    DateUtils.getMinuteOfHour(whatever) == 30)
            {
                if (DateUtils.getSecond(whatever) == 0)
                {
                    TimelineFrame moment2 = new TimelineFrame(whatever);
                    moment2.product = layer;
                    result.add(0, moment2);
                }
            }
        }
        //future
        
        for (int i = now + 1; i < available.size(); i++)
        {
            // A slot is appended if it falls at :00 or :30 with zero seconds and is at most 30
            // minutes after the last frame; otherwise it is skipped and the walk goes on.
            if (result.size() >= 10)
                break;
            
            String s2 = available.get(i);
            
            long whatever = DateUtils.parseTime(s2);
            
            boolean validTime = (DateUtils.getMinuteOfHour(whatever) == 0 ||
                    DateUtils.getMinuteOfHour(whatever) == 30);
            
            // For example, with now at 12:00 and slots at 12:10, 12:30 and 13:00, 12:10 fails the
            // minute test, 12:30 is appended, and 13:00 is 30 minutes after it and is appended
            // too.
            if (TileRange.of(whatever - result.get(result.size() - 1).getTimestamp()).getMinutes() <= 30)
            {
                if (validTime)
                {
                    if (DateUtils.getSecond(whatever) == 0)
                    {
                        TimelineFrame moment2 = new TimelineFrame(whatever);
                        moment2.product = layer;
                        result.add(moment2);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Works like buildShortTimeline for the past and near future, then adds a third pass that
     * appends more widely spaced hourly frames.
     */
    private List<TimelineFrame> buildLongTimeline(RadarLayer layer, TimesData data)
    {
        ArrayList<TimelineFrame> result = new ArrayList<>();
        
        
        List<String> available = data.available;
        
        if (available == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        
        int now = data.current;
        
        String s = available.get(now);
        long parseTime = DateUtils.parseTime(s);
        
        TimelineFrame moment = new TimelineFrame(parseTime);
        moment.product = layer;
        moment.isNow = true;
        result.add(moment);
        
        
        //past
        
        
        {
            int capacity;
            
            // capacity caps the total frame count and is raised between passes: 7 for the past
            // pass, 10 after the near-future pass, then 17.
            capacity = 7;
        
            for (int i = now - 1; i >= 0; i--)
            {
                if (result.size() >= capacity)
                    break;
                
                String slotTimestamp = available.get(i);
            
                long whatever = DateUtils.parseTime(slotTimestamp);
            
                if (DateUtils.getMinuteOfHour(whatever) == 0 ||
                        DateUtils.getMinuteOfHour(whatever) == 30)
                {
                    if (DateUtils.getSecond(whatever) == 0)
                    {
                        TimelineFrame moment2 = new TimelineFrame(whatever);
                        moment2.product = layer;
                        result.add(0, moment2);
                    }
                }
            }
            //future
            
            capacity = 10;
        
            for (int i = now + 1; i < available.size(); i++)
            {
                if (result.size() >= capacity)
                    break;
            
                String s2 = available.get(i);
            
                long whatever = DateUtils.parseTime(s2);
            
                boolean validTime = (DateUtils.getMinuteOfHour(whatever) == 0 ||
                        DateUtils.getMinuteOfHour(whatever) == 30);
            
                if (TileRange.of(whatever - result.get(result.size() - 1).getTimestamp()).getMinutes() <= 30)
                {
                    if (validTime)
                    {
                        if (DateUtils.getSecond(whatever) == 0)
                        {
                            TimelineFrame moment2 = new TimelineFrame(whatever);
                            moment2.product = layer;
                            result.add(moment2);
                        }
                    }
                }
            }
            
    
            // The third pass starts at index now + 4 and appends top-of-hour slots with zero
            // seconds that TileRange reports as more than 1 hour after the last frame.
            capacity += 7;
            
            for (int i = now + 4; i < available.size(); i++)
            {
                if (result.size() >= capacity)
                    break;
        
                String s2 = available.get(i);
        
                long whatever = DateUtils.parseTime(s2);
        
                boolean validTime = DateUtils.getMinuteOfHour(whatever) == 0;
        
                if (TileRange.of(whatever - result.get(result.size() - 1).getTimestamp()).getHours() > 1)
                {
                    if (validTime)
                    {
                        if (DateUtils.getSecond(whatever) == 0)
                        {
                            TimelineFrame moment2 = new TimelineFrame(whatever);
                            moment2.product = layer;
                            result.add(moment2);
                        }
                    }
                }
            }
        }
    
        return result;
    }
    
    
    /**
     * Radar layers need the whole capabilities data because their future frames come from another
     * layer; precipitation layers need only their own TimesData, and any other layer returns null.
     */
    public final List<TimelineFrame> getTimeline(RadarLayer requestApi, CapabilitiesData data)
    {
        switch (requestApi)
        {
            case FORECA_NA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_JAPAN_RADAR:
                return buildRadarTimeline(requestApi, data);
            case FORECA_PRECIP_FORECAST:
            case FORECA_PRECIP_FORECAST_15MIN:
                ImageData imageData = data.getImageData(requestApi.getLayerId());
                if (imageData == null)
                    throw new IllegalStateException("Required value was null.".toString());
    
                TimesData times = imageData.times;
                if (times == null)
                    throw new IllegalStateException("Required value was null.".toString());
    
                return getTimelineFromTimes(requestApi, times);
        
        }
        
        return null;
    }
    
    /**
     * Can also be called with TimesData alone. The 15-minute layer gets the hourly precipitation
     * timeline, the North America, EU and Australia radars the long one, the Japan radar the short
     * one, and every other layer, FORECA_PRECIP_FORECAST included, a plain index window.
     */
    public static List<TimelineFrame> getTimelineFromTimes(RadarLayer requestApi, TimesData data)
    {
        switch (requestApi)
        {
            case FORECA_PRECIP_FORECAST_15MIN:
                return INSTANCE.buildPrecipTimeline(requestApi, data);
            case FORECA_NA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_AUSTRALIA_RADAR:
                return INSTANCE.buildLongTimeline(requestApi, data);
            case FORECA_JAPAN_RADAR:
                return INSTANCE.buildShortTimeline(requestApi, data);
            default:
                return INSTANCE.buildWindowTimeline(requestApi, data);
                
        }
    }
    
    /**
     * Takes a run of slots in index order with no thinning by minute, from shortly before the
     * current index up to historyLength slots after it.
     */
    private List<TimelineFrame> buildWindowTimeline(RadarLayer layer, TimesData data)
    {
        List<TimelineFrame> timeline = new ArrayList<>();
        
        int now = data.current;
        int historyLength;
        
        int startPosition = RangesKt.coerceAtLeast(now - 2, 0);
        
        
        // With current index 10, a radar layer gets indices 4 to 16 and any other layer 8 to 14,
        // with the start clamped at 0 and the end at the last index; at current index 1, a
        // non-radar window runs from 0 to 5.
        if (layer == RadarLayer.FORECA_EU_RADAR ||
                layer == RadarLayer.FORECA_NA_RADAR ||
                layer == RadarLayer.FORECA_AUSTRALIA_RADAR ||
                layer == RadarLayer.FORECA_JAPAN_RADAR)
        {
            startPosition = RangesKt.coerceAtLeast(now - 6, 0);
            historyLength = 6;
        }
        else
        {
            historyLength = 4;
        }
        
        if (startPosition == now && now > 0)
        {
            startPosition = now - 1;
        }
    
        List<String> available = data.available;
        
        if (available == null)
            throw new IllegalStateException("Required value was null.".toString());
    
        
        int windowEnd = now + historyLength;
        // Near the end of the list the window gets shorter instead of running past the last index.
        int lastPosition = RangesKt.coerceAtMost(windowEnd, CollectionsKt.getLastIndex(available));
        if (startPosition < 0)
        {
            // Shrink the history until the window starts at a valid index.
            while (startPosition < 0)
            {
                historyLength = historyLength >> 1;
                startPosition = now - historyLength;
            }
            
            lastPosition = RangesKt.coerceAtMost(windowEnd + (now - startPosition),
                    CollectionsKt.getLastIndex(available));
        }
        
        for (int position = startPosition; position <= lastPosition; position++)
        {
            // Unlike the other builders, this one appends "Z" to each slot string before parsing
            // it.
            String toTimestamp = available.get(position) + "Z";
            long timestamp = DateUtils.parseTime(toTimestamp);
            TimelineFrame moment = new TimelineFrame(timestamp);
            moment.product = layer;
            // Only the slot at the current index is flagged as now.
            if (position == now)
            {
                moment.isNow = true;
            }
            timeline.add(moment);
        }
        
        return timeline;
    }
    
    
}
