/*
 * Shows a local time as text, with an optional date line under it. Setters only store values and
 * invalidate. All text and size are worked out in doLayout from the stored local time, the time
 * provider and the current locale.
 */
package yo.lib.gl.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.core.RsSystemContext;
import app.core.sprite.text.TextField;
import app.i18n.LocaleManager;
import rs.lib.gl.ui.UiControl;

/**
 * The time of a moment (its local time), with its date on a second line when the date is
 * visible.
 */
public class TimeLabel extends UiControl {
    private static final float LINE_HEIGHT = 24;
    private final TextField timeText = new TextField();
    private final TextField dateText = new TextField();
    /**
     * Local milliseconds; doLayout formats them as if in GMT so the device's own zone adds no
     * shift.
     */
    private long localTime;
    private boolean dateVisible;
    private boolean animateColumn;

    public TimeLabel() {
        timeText.name = "time";
        dateText.name = "date";
        addChild(timeText);
        addChild(dateText);
    }

    public TextField getTimeText() {
        return timeText;
    }

    public TextField getDateText() {
        return dateText;
    }

    public void setLocalTime(long value) {
        localTime = value;
        // Only invalidates, since the size does not change with the time.
        invalidate();
    }

    public boolean isDateVisible() {
        return dateVisible;
    }

    public void setDateVisible(boolean value) {
        if (dateVisible == value) return;
        dateVisible = value;
        // Showing or hiding the date changes the height, so the whole layout is invalidated.
        invalidateAll();
    }

    public boolean isAnimateColumn() {
        return animateColumn;
    }

    public void setAnimateColumn(boolean value) {
        // Only stored; nothing here reads it.
        animateColumn = value;
    }

    @Override
    protected void doLayout() {
        timeText.setText(RsSystemContext.getInstance().getTimeProvider().formatFull(localTime, false, true, false).trim());
        // Underscores become hyphens for forLanguageTag, e.g. "en_US" becomes "en-US".
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM", Locale.forLanguageTag(LocaleManager.getLocale().replace('_', '-')));
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Formatted even when hidden, so showing the line later needs no new text.
        dateText.setText(format.format(new Date(localTime)));
        dateText.setVisible(dateVisible);
        float scale = getStage().getCamera().getScale();
        dateText.setY(LINE_HEIGHT * scale);
        setSizeInternal(80 * scale, LINE_HEIGHT * scale * (dateVisible ? 2 : 1), false);
    }
}
