/*
 * Draws hour labels and a cursor over a tinted background, across a time range recomputed from the
 * clock, and turns touches into a moment of its own. updateRange fixes startTime and endTime.
 * hourWidth, localTimeAt and xOfLocalTime map between x and local time through that range, so both
 * layout and each touch call updateRange first. While the bar is on stage, each change of its
 * moment invalidates the bar, and layout then moves the cursor.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import app.core.sprite.text.TextField;
import app.event.Event;
import app.event.Listener;
import app.sprite.MotionEventWrapper;
import app.sprite.RootContainer;
import engine.display.Point2;
import rs.lib.gl.ui.UiControl;
import rs.lib.time.Moment;
import s.a.i0.time.DateUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The hours of the location from now to the end of today (or of tomorrow when tomorrow is
 * visible), at least the minimal hours to fill the screen and no further than the limited day
 * count allows (-1 for no limit). The bar holds its own moment: a touch or a drag moves it to the
 * time under the finger, back to live at or before now; the cursor marks it.
 */
public class TimeBar extends UiControl {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final int LABEL_STEP_HOURS = 3;
    public float sideMargin = 0;
    private final Location location;
    private final MomentModel momentModel;
    private final Moment moment = new Moment();
    private final TimeBarCursor cursor = new TimeBarCursor();
    private final RootContainer background = new RootContainer();
    private final ArrayList<TextField> hourLabels = new ArrayList<>();
    private boolean tomorrowVisible = true;
    private int minimalHoursToFillScreen = 0;
    /**
     * -1 means no limit; any other value caps the range in updateRange.
     */
    private int limitedDayCount = -1;
    private long startTime;
    private long endTime;
    /**
     * Reused for every touch and converted in place from stage to local coordinates.
     */
    private final Point2 point = new Point2();

    private final Listener<Event> onMomentChange = e -> invalidate();

    private final Listener<Event> onTouch = event -> {
        MotionEventWrapper e = (MotionEventWrapper) event;
        e.handled = true;
        // Lifting the finger changes nothing; the last move already set the moment.
        if (e.isEnded()) return;
        point.x = e.getX();
        point.y = e.getY();
        globalToLocal(point, point);
        updateRange();
        long time = localTimeAt(point.x);
        // startTime is at or before now, so touching anywhere left of now's x makes the moment
        // live rather than setting a past time.
        if (time <= localNow()) {
            moment.goLive();
        } else {
            moment.setLocalTimeMs(time);
        }
    };

    public TimeBar(Location location, MomentModel momentModel) {
        this.location = location;
        this.momentModel = momentModel;
        // Copied once at construction; the bar's moment keeps this zone afterwards.
        moment.setTimeZone(momentModel.moment.getTimeZone());
        background.name = "background";
        addChild(background);
        addChild(cursor);
        onMotion.add(onTouch);
    }

    public Location getLocation() {
        return location;
    }

    public Moment getMoment() {
        return moment;
    }

    public TimeBarCursor getCursor() {
        return cursor;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setTomrrowVisible(boolean value) {
        tomorrowVisible = value;
        invalidateAll();
    }

    public void setMinimalHoursToFillScreen(int value) {
        minimalHoursToFillScreen = value;
        invalidateAll();
    }

    public void setLimitedDayCount(int value) {
        limitedDayCount = value;
        invalidateAll();
    }

    /**
     * The colour of the scene's ambient light, which tints the bar.
     */
    public void setLight(int color) {
        background.setColor(color);
    }

    private long localNow() {
        return DateUtils.gmtToLocal(DateUtils.now(), moment.getTimeZone());
    }

    private void updateRange() {
        long now = localNow();
        // Floors local time to the hour: 14:25 gives 14:00.
        startTime = now - now % HOUR;
        long today = DateUtils.startOfDay(now);
        // Example with now 14:25 and tomorrow visible: the end is the close of tomorrow, 34 hours
        // after the 14:00 start.
        endTime = today + (tomorrowVisible ? 2 : 1) * DAY;
        // Filling the screen can reach further: a minimum of 40 hours moves the end to 40 hours
        // after the start.
        endTime = Math.max(endTime, startTime + minimalHoursToFillScreen * HOUR);
        // A limit of 0 days ends the range at the close of today, 10 hours after 14:00 in the
        // example.
        if (limitedDayCount != -1) endTime = Math.min(endTime, today + (limitedDayCount + 1) * DAY);
        // After this the span is at least one hour, which hourWidth divides by.
        endTime = Math.max(endTime, startTime + HOUR);
    }

    private float hourWidth() {
        return (getWidth() - 2 * sideMargin) * HOUR / (endTime - startTime);
    }

    /**
     * The local time at x, within the bar's hours.
     */
    public long localTimeAt(float x) {
        long time = startTime + (long) ((x - sideMargin) / hourWidth() * HOUR);
        // Clamped, so a touch in the side margins maps to the first or last instant of the range.
        return Math.max(startTime, Math.min(endTime, time));
    }

    public float xOfLocalTime(long time) {
        return sideMargin + (time - startTime) * hourWidth() / HOUR;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The bar listens only while on stage; moment changes off stage trigger no layout.
        moment.onChange.add(onMomentChange);
    }

    @Override
    protected void doStageRemoved() {
        moment.onChange.remove(onMomentChange);
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        float scale = getStage().getCamera().getScale();
        // The height is fixed to 32 units times the camera scale, whatever the caller set.
        setSizeInternal(getWidth(), 32 * scale, false);
        updateRange();
        background.setSize(getWidth(), getHeight());
        // One label per three hours, plus one: a 34-hour range needs 12.
        int labelCount = (int) ((endTime - startTime) / HOUR / LABEL_STEP_HOURS) + 1;
        while (hourLabels.size() < labelCount) {
            TextField label = new TextField();
            hourLabels.add(label);
            // Labels are never removed. Each new one goes just before the cursor, so the cursor
            // stays after all labels in child order.
            addChildAt(label, getChildren().indexOf(cursor));
        }
        // Rounds startTime up to the next hour divisible by three: 14:00 gives 15:00, and 15:00
        // stays 15:00.
        long firstLabel = startTime + (LABEL_STEP_HOURS - DateUtils.getHours(startTime) % LABEL_STEP_HOURS) % LABEL_STEP_HOURS * HOUR;
        for (int i = 0; i < hourLabels.size(); i++) {
            TextField label = hourLabels.get(i);
            long time = firstLabel + i * LABEL_STEP_HOURS * HOUR;
            // Labels left over from a longer range, or one landing on endTime, are hidden rather
            // than removed.
            label.setVisible(time < endTime);
            label.setText("" + DateUtils.getHours(time));
            label.setX(xOfLocalTime(time));
        }
        // A live moment follows the clock, and the cursor is clamped to the range like a touch.
        long time = moment.isLive() ? localNow() : moment.getLocalTimeMs();
        cursor.line.setSize(2 * scale, getHeight());
        cursor.setX(xOfLocalTime(Math.max(startTime, Math.min(endTime, time))));
    }
}
