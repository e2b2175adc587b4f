/*
 * Keeps a time label showing a moment's local time. While on stage, updates come from the moment's
 * changes and from a timer ticking every 60000. Both sources share one listener, so a clock tick
 * refreshes the same way as a moment change. The timer runs only between stage add and removal.
 */
package yo.lib.gl.ui;

import app.event.Event;
import app.event.Listener;
import rs.lib.gl.ui.HudReadConflict;
import rs.lib.gl.ui.UiControl;
import rs.lib.time.Moment;
import s.a.i0.time.IdleTimer;

/**
 * Shows the time of a moment: it follows the moment's changes and, while on stage, the clock
 * each minute.
 */
public class TimeIndicator extends UiControl {
    private final Moment moment;
    private final TimeLabel timeLabel = new TimeLabel();
    private final IdleTimer minuteTimer = new IdleTimer(60000);
    /**
     * Only stored and handed back here.
     */
    private HudReadConflict hudReadConflict;

    private final Listener<Event> onMomentChange = e -> update();

    public TimeIndicator(Moment moment) {
        this.moment = moment;
        addChild(timeLabel);
        // Subscribed once for the indicator's life; start and stop alone decide whether ticks
        // arrive.
        minuteTimer.getTickSignal().add(onMomentChange);
    }

    public Moment getMoment() {
        return moment;
    }

    public TimeLabel getTimeLabel() {
        return timeLabel;
    }

    public HudReadConflict getHudReadConflict() {
        return hudReadConflict;
    }

    public void setHudReadConflict(HudReadConflict value) {
        hudReadConflict = value;
    }

    private void update() {
        timeLabel.setLocalTime(moment.getLocalTimeMs());
        invalidate();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        moment.onChange.add(onMomentChange);
        minuteTimer.start();
        // Reads the moment once on adding, as nothing was heard while off stage.
        update();
    }

    @Override
    protected void doStageRemoved() {
        moment.onChange.remove(onMomentChange);
        minuteTimer.stop();
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        // The label is laid out first so its size is current when copied.
        timeLabel.validate();
        setSizeInternal(timeLabel.getWidth(), timeLabel.getHeight(), false);
    }
}
