/*
 * Builds the day cells from the moment's location and its forecast, and lays them out in a row.
 * The cells are rebuilt in every layout pass. While on stage, location and moment changes
 * invalidate everything, so a new forecast, time zone or moment day redraws the row. Day dates are
 * local day starts. They are shifted to GMT only to look up forecast intervals, and compared in
 * local time when picking the selected cell. A tap on a cell goes through selectDay to the time
 * bar's moment, which does nothing without a time bar or location info.
 */
package yo.lib.gl.ui.forecastPanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.core.sprite.text.TextField;
import app.event.Event;
import app.event.Listener;
import app.i18n.LocaleManager;
import app.sprite.RootContainer;
import engine.display.DisplayContainer;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.util.TapListener;
import s.a.i0.time.DateUtils;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;

/**
 * The forecast days of the moment's location, one cell each: the day's name, its sky icon
 * (WeatherIconPicker's index, the weather at noon) and its highest and lowest temperature. The
 * cell of the moment's day is highlighted; a tap on a cell moves the time bar's moment to that
 * day's noon (today: back to live).
 */
public class ForecastPanel extends UiControl {
    /**
     * One day in milliseconds, 86400000.
     */
    private static final long DAY = 24 * 3600000L;
    private static final int CELL_COLOR = 0x1e2d3c;
    private static final int SELECTED_CELL_COLOR = 0x3c5a78;
    /**
     * When set, cells keep one width instead of sharing the panel width.
     */
    public boolean isFixedWidth;
    public int topMargin;
    public float sideMargin;
    public boolean showSideFields = true;
    /**
     * The least width of a day cell of a fixed-width panel, in pixels (the TV's wide cells).
     */
    public float minCellWidth;
    private final MomentModel momentModel;
    private final ArrayList<DayCell> cells = new ArrayList<>();
    private TimeBar timeBar;

    private final Listener<Event> onChange = e -> invalidateAll();

    public ForecastPanel(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public void setTimeBar(TimeBar value) {
        timeBar = value;
    }

    public TimeBar getTimeBar() {
        return timeBar;
    }

    public List<DayCell> getCells() {
        return cells;
    }

    /**
     * One day of the forecast.
     */
    public class DayCell extends DisplayContainer {
        public long date;
        public int iconIndex = -1;
        public final RootContainer background = new RootContainer();
        public final TextField nameText = new TextField();
        public final TextField temperatureText = new TextField();
        private final TapListener tapListener = new TapListener();

        DayCell() {
            addChild(background);
            addChild(nameText);
            addChild(temperatureText);
            // Reads date at tap time, so a cell reused for another day selects its current date.
            tapListener.add(this, e -> selectDay(date));
        }
    }

    private void selectDay(long date) {
        if (timeBar == null) return;
        LocationInfo info = momentModel.location.getInfo();
        if (info == null) return;
        // Today's cell returns to live time instead of fixing a time on today.
        if (date == momentModel.location.weather.forecast.createTodayDate()) {
            timeBar.getMoment().goLive();
        } else {
            // Half a day after the local day start is noon of that day.
            timeBar.getMoment().setLocalTimeMs(date + DAY / 2);
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        momentModel.location.onChange.add(onChange);
        momentModel.onChange.add(onChange);
    }

    @Override
    protected void doStageRemoved() {
        momentModel.location.onChange.remove(onChange);
        momentModel.onChange.remove(onChange);
        super.doStageRemoved();
    }

    private void updateCells() {
        LocationInfo info = momentModel.location.getInfo();
        ForecastWeather forecast = momentModel.location.weather.forecast;
        // No location info or no forecast gives zero days, which empties the row.
        int count = info == null || !forecast.have() ? 0 : forecast.findForecastDayCount();
        while (cells.size() < count) {
            DayCell cell = new DayCell();
            // Names follow creation order, so "day0" is always the first cell.
            cell.name = "day" + cells.size();
            cells.add(cell);
            addChild(cell);
        }
        while (cells.size() > count) removeChild(cells.remove(cells.size() - 1));
        // Returns before info is used, so info is never read as null below.
        if (count == 0) return;
        float timeZone = info.getTimeZone();
        long today = forecast.createTodayDate();
        long momentDay = DateUtils.startOfDay(momentModel.moment.getLocalTimeMs());
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.forLanguageTag(LocaleManager.getLocale().replace('_', '-')));
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        WeatherIconPicker iconPicker = new WeatherIconPicker();
        for (int i = 0; i < count; i++) {
            DayCell cell = cells.get(i);
            // Day i starts i days after today's local start.
            cell.date = today + i * DAY;
            long gmtFrom = DateUtils.localToGmt(cell.date, timeZone);
            float max = Float.NaN;
            float min = Float.NaN;
            // The window covers one whole day, its last millisecond included, in GMT.
            for (WeatherInterval interval : forecast.findForecastIntervals(gmtFrom, gmtFrom + DAY - 1)) {
                float t = interval.getWeather().temperature.getValue();
                if (Float.isNaN(t)) continue;
                // The first real value seeds both bounds and NaN values are skipped, e.g. 3, NaN,
                // 7 gives max 7 and min 3.
                max = Float.isNaN(max) ? t : Math.max(max, t);
                min = Float.isNaN(min) ? t : Math.min(min, t);
            }
            WeatherInterval noon = forecast.findForecastIntervalForGmt(gmtFrom + DAY / 2);
            // Without an interval at noon the icon index is -1.
            cell.iconIndex = noon == null ? -1 : iconPicker.pickForDayTime(noon.getWeather(), false);
            cell.nameText.setText(format.format(new Date(cell.date)));
            // A day with no temperatures shows an empty line instead of NaN.
            cell.temperatureText.setText(Float.isNaN(max) ? "" : WeatherUtil.formatTemperature(max, false, false) + " " + WeatherUtil.formatTemperature(min, false, false));
            // Only the cell whose local day start equals the moment's local day start is
            // highlighted.
            cell.background.setColor(cell.date == momentDay ? SELECTED_CELL_COLOR : CELL_COLOR);
        }
    }

    @Override
    protected void doLayout() {
        updateCells();
        float scale = getStage().getCamera().getScale();
        float cellHeight = 56 * scale;
        // An empty row takes the fixed width, which avoids dividing by zero. Otherwise the width
        // minus both side margins is shared, e.g. 500 wide with margins of 10 and 4 cells gives
        // 120 each.
        float cellWidth = isFixedWidth || cells.isEmpty() ? Math.max(80 * scale, minCellWidth) : (getWidth() - 2 * sideMargin) / cells.size();
        for (int i = 0; i < cells.size(); i++) {
            DayCell cell = cells.get(i);
            cell.setX(sideMargin + i * cellWidth);
            cell.setY(topMargin);
            // Each background is 2 scaled pixels narrower than its step, leaving a gap between
            // cells.
            cell.background.setSize(cellWidth - 2 * scale, cellHeight);
            cell.temperatureText.setY(cellHeight / 2);
        }
        // Keeps the given width; only the height follows from the margin and one row of cells.
        setSizeInternal(getWidth(), topMargin + cellHeight, false);
    }
}
