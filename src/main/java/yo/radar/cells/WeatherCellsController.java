/*
 * Builds a row of weather icons along the radar timeline. loadWeather fetches current and forecast
 * weather in parallel as one composite task. When it finishes, onLoadFinished maps the overlay's
 * frames onto 0..1, cuts that span into as many cells as fit the screen, and turns each cell's
 * bounds into timestamps. It then gives each cell the icon of its forecast interval with the
 * highest precipitation priority, and may use current weather for the cell holding now. The cells
 * are pushed to cellsBar and dataReady turns true. location, overlayController and cellsBar must
 * be set first, and hasActionButton changes the cell sizes.
 */
package yo.radar.cells;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.RsSystemContext;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import task.CompositeTask;
import task.Task2;
import app.signal.ObservableProperty;
import core.system.ui.util.DimensionUtils;
import core.system.ui.util.NavBarUtils;
import app.logging.Logger;
import app.radar.model.TileOverlayController;
import app.radar.model.TimelineFrame;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import rs.lib.util.DisplayUtil;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.radar.view.WeatherCell;
import yo.radar.view.WeatherCellsBar;
import yo.widget.WeatherIcons;

public final class WeatherCellsController {
    private boolean cancelled;
    public WeatherCellsBar cellsBar;
    /**
     * Starts false and is set true once onLoadFinished has built and pushed cells; nothing here
     * resets it.
     */
    private ObservableProperty<Boolean> dataReady = new ObservableProperty<>(false);
    /**
     * When set, getUsableWidth reserves room for the action button and calculateCellSize may add
     * padding between cells.
     */
    private boolean hasActionButton;
    public TileOverlayController overlayController;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    public Location location;
    /**
     * The load in flight; null when idle, after it finishes, or after cancelLoad.
     */
    private CompositeTask loadTask;
    private ArrayList<WeatherCell> weatherCells = new ArrayList<>();

    /**
     * checkExpressionValueIsNotNull throws if the system context singleton is missing; the
     * returned context is not kept.
     */
    public WeatherCellsController() {
        RsSystemContext instance = RsSystemContext.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance, "RsSystemContext.getInstance()");
        instance.getContext();
    }

    /**
     * Static bridge called by the anonymous finish listener created in loadWeather.
     */
    public static final void notifyLoadFinished(WeatherCellsController controller, CompositeTask compositeTask) {
        controller.onLoadFinished(compositeTask);
    }

    private final void cancelLoad() {
        CompositeTask compositeTask = this.loadTask;
        if (compositeTask != null) {
            // Listeners are cleared before cancelling, so the finish listener added in loadWeather
            // is dropped before the task stops.
            compositeTask.onFinishSignal.clear();
            compositeTask.cancel();
            this.loadTask = null;
        }
    }

    private final void pushWeatherCells() {
        WeatherCellsBar weatherCellsBar = this.cellsBar;
        if (weatherCellsBar != null) {
            // Throws an uninitialized-property exception when cellsBar was never set.
            weatherCellsBar.setWeatherCells(this.weatherCells);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("weatherCellsBar");
            throw null;
        }
    }

    private final int calculateCellCount() {
        CellSize calculateCellSize = calculateCellSize();
        // Usable width 1000 px with a total cell width of 100 px gives 10 cells; the count follows
        // the usable width, while the base size comes from the shorter display side.
        return MathKt.roundToInt(getUsableWidth() / calculateCellSize.getTotalWidth());
    }

    /**
     * The base width is a tenth of the available width. Padding is only added with an action
     * button, and only when the usable width holds more than ten bare cells. With 60 px cells, a
     * usable width of 700 gives (700 - 600) / 10 = 10, within 30% of 60. A width of 900 gives 30,
     * which is over 30%. Padding then starts at 12, and 900 % 72 = 36 is spread over round(12.5) =
     * 13 cells, about 14.8 px total padding each.
     */
    private final CellSize calculateCellSize() {
        float availableWidth = getAvailableWidth();
        float columns = 10.0f;
        float cellWidth = availableWidth / columns;
        CellSize cellSize = new CellSize(cellWidth, 0.0f);
        if (!this.hasActionButton) {
            return cellSize;
        }
        float usableWidth = getUsableWidth();
        if (usableWidth / cellWidth <= columns) {
            return cellSize;
        }
        float extraPadding = (usableWidth - (cellWidth * columns)) / columns;
        if (extraPadding / cellWidth <= 0.3f) {
            return new CellSize(cellWidth, extraPadding);
        }
        float minPadding = 0.2f * cellWidth;
        float paddedWidth = cellWidth + minPadding;
        float remainder = (usableWidth % paddedWidth) / ((float) MathKt.roundToInt(usableWidth / paddedWidth));
        return new CellSize(cellWidth, minPadding + remainder);
    }

    /**
     * Uses the shorter display side, so the base cell width does not change with orientation; each
     * side loses 9.5 dp plus 16 dp.
     */
    private final float getAvailableWidth() {
        RsSystemContext instance = RsSystemContext.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance, "RsSystemContext.getInstance()");
        Context context = instance.getContext();
        int[] displaySize = DisplayUtil.getDisplaySize(context);
        return ((float) Math.min(displaySize[0], displaySize[1])) - ((float) (2 * (DimensionUtils.dpToPx(context, 9.5f) + DimensionUtils.dpToPx(context, 16.0f))));
    }

    /**
     * Starts from the display width and subtracts the navigation bar width when its mode is 2.
     * With hasActionButton it also removes the action button margin and 48 dp. Finally it removes
     * the same 9.5 dp plus 16 dp per side as getAvailableWidth.
     */
    private final float getUsableWidth() {
        RsSystemContext instance = RsSystemContext.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance, "RsSystemContext.getInstance()");
        Context context = instance.getContext();
        float width = (float) DisplayUtil.getDisplaySize(context)[0];
        if (NavBarUtils.getNavigationBarMode(context) == 2) {
            width -= (float) NavBarUtils.getNavigationBarWidth(context);
        }
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float dpToPx = DimensionUtils.dpToPx(context, 48.0f);
        float dpToPx2 = DimensionUtils.dpToPx(context, 9.5f);
        float dpToPx3 = DimensionUtils.dpToPx(context, 16.0f);
        if (this.hasActionButton) {
            width = width - dimensionPixelSize - dpToPx;
        }
        return width - ((float) (2 * (dpToPx3 + dpToPx2)));
    }

    /**
     * Rebuilds weatherCells from the overlay's timeline frames and the location's weather; it
     * throws when overlayController, location or a frame flagged isNow is missing.
     */
    private final void prepareWeatherCells() {
        TileOverlayController tileOverlayController = this.overlayController;
        if (tileOverlayController != null) {
            List<TimelineFrame> timeMoments = tileOverlayController.getTimeMomentList();
            // Start time for the duration logged at the end.
            long currentTimeMillis = System.currentTimeMillis();
            int calculateCellCount = calculateCellCount();
            ArrayList<WeatherCell> arrayList = new ArrayList<>(calculateCellCount);
            // A fraction of the whole timeline, not pixels: 8 cells give 0.125 each.
            float cellWidth = 1.0f / ((float) calculateCellCount);
            Iterator<TimelineFrame> it = timeMoments.iterator();
            TimelineFrame timelineFrame = null;
            // Picks the first frame flagged isNow; any later ones are ignored.
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                TimelineFrame next = it.next();
                if (next.isNow) {
                    timelineFrame = next;
                    break;
                }
            }
            TimelineFrame nowFrame = timelineFrame;
            if (nowFrame != null) {
                Location location2 = this.location;
                if (location2 != null) {
                    LocationWeather locationWeather = location2.weather;
                    CurrentWeather currentWeather = locationWeather.current;
                    ForecastWeather forecastWeather = locationWeather.forecast;
                    // One range lies between each pair of neighboring frames, and together they
                    // split 0..1 evenly.
                    List<TimeRange> buildTimeRanges = buildTimeRanges(timeMoments);
                    Logger.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: " + ("cellCount=" + calculateCellCount + ", iconWidth=" + cellWidth + ", timeRanges=" + buildTimeRanges.size()));
                    int cellIndex = 0;
                    while (true) {
                        if (cellIndex >= calculateCellCount) {
                            break;
                        }
                        float cellStart = ((float) cellIndex) * cellWidth;
                        float cellEnd = cellStart + cellWidth;
                        // Summing floats can leave the last end slightly above or below 1.0. Above
                        // it, no range would contain the end and getValueAt would return -1, so
                        // the end is pinned to exactly 1.0.
                        if (cellIndex == calculateCellCount - 1 && cellEnd != 1.0f) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("prepareWeatherCellsData: setting cellEnd to 1.0 instead of ");
                            sb.append(cellEnd);
                            Logger.log("YoRadar WeatherCellsController", sb.toString());
                            cellEnd = 1.0f;
                        }
                        // Null only when no range touches the cell, which leads to the exception
                        // below.
                        TimeRangeList findRangesInCell = findRangesInCell(cellStart, cellEnd, buildTimeRanges);
                        if (findRangesInCell != null) {
                            // Cell bounds become timestamps by interpolating inside the ranges
                            // that cover them.
                            long valueAt = findRangesInCell.getValueAt(cellStart);
                            long valueAt2 = findRangesInCell.getValueAt(cellEnd);
                            // With Crashlytics enabled this throws. Otherwise it returns early and
                            // leaves weatherCells as it was, so onLoadFinished pushes the previous
                            // list.
                            if (valueAt == -1 || valueAt2 == -1) {
                                if (DebugFlags.crashlyticsEnabled) {
                                    throw new IllegalStateException("Range sequences does NOT contain value".toString());
                                }
                                return;
                            }
                            long timestamp = nowFrame.getTimestamp();
                            // Half-open test: a cell starting exactly at the now timestamp counts,
                            // one ending there does not.
                            boolean isNowCell = valueAt <= timestamp && valueAt2 > timestamp;
                            // A null interval list ends in the exception below, while an empty one
                            // yields a cell with no icon.
                            List<WeatherInterval> findForecastIntervals = forecastWeather.findForecastIntervals(valueAt, valueAt2);
                            if (findForecastIntervals != null) {
                                // Null for an empty list, in which case the cell gets no forecast
                                // icon.
                                WeatherInterval findWorstInterval = findWorstInterval(findForecastIntervals);
                                WeatherCell weatherCell = new WeatherCell();
                                if (findWorstInterval != null) {
                                    weatherCell.icon = iconForWeather(findWorstInterval.getWeather());
                                }
                                // Only the cell holding the now timestamp can switch to the
                                // current weather icon; without current weather data the forecast
                                // icon stays.
                                if (isNowCell) {
                                    MomentWeather weather = currentWeather.weather;
                                    boolean have = weather.have;
                                    if (have) {
                                        String mode = weather.sky.precipitation.mode;
                                        MomentWeather intervalWeather;
                                        WeatherSky sky;
                                        Precipitation precipitation;
                                        String mode2;
                                        if (findWorstInterval != null && (intervalWeather = findWorstInterval.getWeather()) != null
                                                && (sky = intervalWeather.sky) != null && (precipitation = sky.precipitation) != null) {
                                            mode2 = precipitation.mode;
                                        } else {
                                            mode2 = null;
                                        }
                                        // the current weather is shown only when its precipitation is known and not outranked by the forecast
                                        if ((mode == null || mode2 != null)
                                                && (mode == null || Cwf.getPrecipPriority(mode2) > Cwf.getPrecipPriority(mode))) {
                                            // A forecast priority of 3 over a current priority of
                                            // 2 keeps the forecast icon; equal priorities show the
                                            // current weather.
                                            have = false;
                                        } else {
                                            have = true;
                                        }
                                        // Missing modes are only reported as non-fatal exceptions;
                                        // the cell is still built.
                                        if (mode == null) {
                                            Crashlytics.setString("currentWeather", currentWeather.toString());
                                            Crashlytics.logException(new IllegalStateException("Current precip mode is null"));
                                        }
                                        if (findWorstInterval != null && mode2 == null) {
                                            Crashlytics.setString("forecastInterval", findWorstInterval.toString());
                                            Crashlytics.logException(new IllegalStateException("Forecast precip mode is null"));
                                        }
                                    }
                                    if (have) {
                                        weatherCell.icon = iconForWeather(weather);
                                    }
                                }
                                // The index moves only after a cell is added; every other path
                                // leaves the loop by exception or return.
                                arrayList.add(weatherCell);
                                cellIndex++;
                            } else {
                                throw new IllegalStateException("Required value was null.".toString());
                            }
                        } else {
                            throw new IllegalStateException("Required value was null.".toString());
                        }
                    }
                    // Debug-only scan that logs whether any cell reports itself as not empty.
                    if (DebugFlags.logEnabled) {
                        WeatherCell nonEmptyCell = null;
                        Iterator<WeatherCell> it2 = arrayList.iterator();
                        while (true) {
                            if (!it2.hasNext()) {
                                nonEmptyCell = null;
                                break;
                            }
                            WeatherCell next2 = it2.next();
                            if (!next2.isEmpty()) {
                                nonEmptyCell = next2;
                                break;
                            }
                        }
                        Logger.debug("YoRadar WeatherCellsController", "prepareWeatherCellsData: nonEmpty=" + (nonEmptyCell != null));
                    }
                    // The list is swapped in only after every cell was built, so an early return
                    // keeps the earlier cells.
                    this.weatherCells = arrayList;
                    Logger.debug("YoRadar WeatherCellsController", "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("location");
                throw null;
            }
            throw new IllegalStateException("Required value was null.".toString());
        }
        Intrinsics.throwUninitializedPropertyAccessException("overlayController");
        throw null;
    }

    public final ObservableProperty<Boolean> getDataReady() {
        return this.dataReady;
    }

    /**
     * Switches the location's current and forecast weather to their main providers and applies the
     * location. It then loads both as one CompositeTask of two parallel tasks, and throws an
     * uninitialized-property exception when location is unset.
     */
    public final void loadWeather() {
        Object[] objArr = new Object[1];
        Location location2 = this.location;
        if (location2 != null) {
            objArr[0] = location2.getId();
            Logger.log("YoRadar WeatherCellsController", "loadWeather: %s", objArr);
            Location location3 = this.location;
            if (location3 != null) {
                LocationWeather locationWeather = location3.weather;
                CurrentWeather current = locationWeather.current;
                if (location3 != null) {
                    ForecastWeather forecast = locationWeather.forecast;
                    current.setMainProviderId("foreca-nowcasting");
                    forecast.setMainProviderId("foreca");
                    Location location4 = this.location;
                    if (location4 != null) {
                        // apply() runs after both provider ids are set and before the requests are
                        // created.
                        location4.apply();
                        final CompositeTask compositeTask = new CompositeTask();
                        compositeTask.add(new WeatherLoadTask(current.createRequest()), true, Task2.PARALLEL);
                        compositeTask.add(new WeatherLoadTask(forecast.createRequest()), true, Task2.PARALLEL);
                        // Fires on every finish, successful or not.
                        compositeTask.onFinishSignal.add(new Listener<Event>() {
                            @Override
                            public void onEvent(Event event) {
                                WeatherCellsController.notifyLoadFinished(WeatherCellsController.this, compositeTask);
                            }
                        });
                        // Kept so cancel() can clear its listeners and stop it.
                        this.loadTask = compositeTask;
                        compositeTask.start();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("location");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("location");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("location");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("location");
        throw null;
    }

    /**
     * Starts from the first interval and replaces it only on a strictly higher precipitation
     * priority, so ties keep the earliest. Priorities 1, 3, 3, 2 pick the second interval. An
     * empty list gives null, and a null element throws.
     */
    private final WeatherInterval findWorstInterval(List<WeatherInterval> list) {
        WeatherInterval weatherInterval = null;
        boolean notEmpty = !list.isEmpty();
        int index = 0;
        if (notEmpty) {
            weatherInterval = list.get(0);
        }
        if (list.isEmpty()) {
            return weatherInterval;
        }
        int size = list.size();
        while (index < size) {
            WeatherInterval item = list.get(index);
            if (item != null) {
                WeatherInterval weatherInterval2 = item;
                int precipPriority = Cwf.getPrecipPriority(weatherInterval2.getWeather().sky.precipitation.mode);
                if (weatherInterval != null) {
                    if (precipPriority > Cwf.getPrecipPriority(weatherInterval.getWeather().sky.precipitation.mode)) {
                        weatherInterval = weatherInterval2;
                    }
                    index++;
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                throw new IllegalStateException("Required value was null.".toString());
            }
        }
        return weatherInterval;
    }

    /**
     * Only read by later size calculations; a bar already laid out needs applyCellLayout again.
     */
    public final void setHasActionButton(boolean hasActionButton) {
        this.hasActionButton = hasActionButton;
    }

    public final void cancel() {
        cancelLoad();
    }

    /**
     * Success is only logged; cells are built and pushed either way, from whatever weather the
     * location holds.
     */
    private final void onLoadFinished(CompositeTask compositeTask) {
        boolean isSuccess = compositeTask.isSuccess();
        this.loadTask = null;
        Logger.log("YoRadar WeatherCellsController", "preparing data finished: success=%b", Boolean.valueOf(isSuccess));
        if (!this.cancelled) {
            prepareWeatherCells();
            pushWeatherCells();
            this.dataReady.setValue(true);
        }
    }

    /**
     * Collects every range touching [start, end] in list order, or returns null when none does, so
     * callers never receive an empty list.
     */
    private final TimeRangeList findRangesInCell(float start, float end, List<? extends TimeRange> list) {
        TimeRangeList timeRangeList = null;
        for (TimeRange timeRange : list) {
            if (timeRange.overlaps(start, end)) {
                if (timeRangeList == null) {
                    timeRangeList = new TimeRangeList();
                }
                timeRangeList.addRange(timeRange);
            }
        }
        return timeRangeList;
    }

    /**
     * N frames give N - 1 ranges, each 1 / (N - 1) wide: 5 frames give 0-0.25, 0.25-0.5, 0.5-0.75
     * and 0.75-1, each tied to its two bounding frames. Fewer than two frames give an empty list.
     */
    private final List<TimeRange> buildTimeRanges(List<TimelineFrame> list) {
        ArrayList<TimeRange> arrayList = new ArrayList<>();
        int size = list.size() - 1;
        float step = 1.0f / ((float) size);
        int lastIndex = list.size() - 2;
        if (lastIndex >= 0) {
            int index = 0;
            while (true) {
                TimeRange timeRange = new TimeRange();
                timeRange.startTime = list.get(index);
                int nextIndex = index + 1;
                timeRange.endTime = list.get(nextIndex);
                timeRange.start = ((float) index) * step;
                timeRange.end = timeRange.start + step;
                arrayList.add(timeRange);
                if (index == lastIndex) {
                    break;
                }
                index = nextIndex;
            }
        }
        return arrayList;
    }

    /**
     * Uses the same calculation as calculateCellCount; the width and padding are truncated to
     * whole pixels.
     */
    public final void applyCellLayout(WeatherCellsBar weatherCellsBar) {
        Intrinsics.checkParameterIsNotNull(weatherCellsBar, "weatherCellsBar");
        CellSize calculateCellSize = calculateCellSize();
        weatherCellsBar.setCellWidth((int) calculateCellSize.getTotalWidth());
        weatherCellsBar.setCellHorizontalPadding((int) calculateCellSize.getPadding());
    }

    private final int iconForWeather(MomentWeather momentWeather) {
        // Adds the picker's offset to the base id of the "shape" icon set, then swaps one color
        // drawable for its plain counterpart.
        int iconId = WeatherIcons.getIconBaseId("shape") + this.iconPicker.pickForDayTime(momentWeather, false);
        return iconId == R.drawable.weather_icons_color_large_15 ? R.drawable.weather_icons_large_15 : iconId;
    }

    private static final class CellSize {
        private final float cellWidth;
        private final float padding;

        public CellSize(float cellWidth, float padding) {
            this.cellWidth = cellWidth;
            this.padding = padding;
        }

        public final float getPadding() {
            return this.padding;
        }

        /**
         * Slot width used for both the cell count and the layout: the icon width plus padding.
         */
        public final float getTotalWidth() {
            return this.cellWidth + this.padding;
        }
    }
}
