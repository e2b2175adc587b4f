/*
 * An immutable record of one frame's timeline entry; its percentage places the frame along the
 * bar, and isNow marks the live frame.
 */
package yo.radar.view;

/**
 * A frame's place on the timeline: its label, whether it is now, its time and its position from 0
 * to 1.
 */
public final class TimeLineValue {
    public final String label;
    public final boolean isNow;
    public final long time;
    public final float percentage;

    public TimeLineValue(String label, boolean isNow, long time, float percentage) {
        this.label = label;
        this.isNow = isNow;
        this.time = time;
        this.percentage = percentage;
    }
}
