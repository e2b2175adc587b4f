/*
 * Holds one point on a radar timeline: its timestamp, a display label formatted once in the
 * constructor, the layer the frame is taken from and whether it is the now frame. Builders set
 * product and isNow after construction.
 */
package app.radar.model;

import s.a.i0.time.DateUtils;

public final class TimelineFrame
{
    public boolean isNow;
    private final String label;
    private final long timestamp;
    public RadarLayer product;
    
    public TimelineFrame(long timestamp)
    {
        this.timestamp = timestamp;
        
        // Default layer until a builder assigns the real one.
        this.product = RadarLayer.FORECA_PRECIP_FORECAST;
    
        String formatTime = DateUtils.formatTime(timestamp);
        // If DateUtils.formatTime returns null, the frame cannot be built and the constructor
        // throws.
        if (formatTime == null)
            throw new IllegalStateException("Required value was null.".toString());
        
        this.label = formatTime;
    }
    
    public final String getLabel()
    {
        return label;
    }
    
    public final long getTimestamp()
    {
        return timestamp;
    }
    
    @Override
    public boolean equals(Object other)
    {
        // Comparing with null or with any other type throws IllegalStateException instead of
        // returning false.
        if (!(other instanceof TimelineFrame))
            throw new IllegalStateException("Check failed.".toString());
        
        return this.timestamp == ((TimelineFrame) other).timestamp;
    }
    
    @Override
    public int hashCode()
    {
        // Equal timestamps give equal hashes, which matches equals, since it compares only the
        // timestamp.
        return (int) timestamp;
    }
    
    @Override
    public String toString()
    {
        return label + ", isNow=" + isNow;
    }
}
