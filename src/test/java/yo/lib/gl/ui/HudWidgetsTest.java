/*
 * Puts the HUD widgets on a ThreadStage driven by a Renderer, without a PhoneScreenController. A
 * UI atlas is loaded first and installed in UiAssets, then the widgets are added one at a time
 * over a single MomentModel. Input goes through tap, which sends a down and an up event at a
 * global point, and GL-thread work goes through onGl, which blocks until it is done. Each section
 * leaves state the next one depends on: the folder is reopened, the time bar's limit is reset and
 * the moment is put back to live before moving on.
 */
package yo.lib.gl.ui;

import android.view.MotionEvent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import app.core.AppException;
import app.event.Event;
import app.event.Listener;
import app.res.ui.UiAssets;
import app.sprite.Renderer;
import app.sprite.ThreadStage;
import engine.display.DisplayObject;
import engine.display.Point2;
import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.LayoutItem;
import rs.lib.gl.ui.ThemeAtlasLoadTask;
import s.a.i0.time.DateUtils;
import task.TaskEvent;
import yo.app.R;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's HUD widgets over the stand-in server's home location (Oxford), on a stage of
 * the main thread: the inspector and the temperature indicator show the location's name,
 * temperature and sky, the forecast panel its days, the time bar moves its moment under the
 * finger, and the weather state panel's reload button reloads the weather.
 */
@RunWith(RobolectricTestRunner.class)
public class HudWidgetsTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();
    /**
     * One hour in milliseconds, used for the time bar's offsets and for the noon of a forecast
     * day.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void hudShowsTheWeatherTheTimeBarMovesTheMomentAndTheStatePanelReloads() throws Exception {
        Host host = HostLoad.load(server.url);
        Location home = HostLoad.homeWithWeather(host);
        // Turns auto update on and waits until the forecast is there, because the forecast panel's
        // day cells and the time bar's range are built from it.
        home.weather.forecast.setAutoUpdate(true);
        HostLoad.waitFor(home.weather.forecast::have);
        MomentModel momentModel = new MomentModel(home, "hud");
        // An initial apply so the model shows the location's weather before any widget reads it.
        momentModel.apply();
        Renderer renderer = new Renderer(RuntimeEnvironment.getApplication());
        ThemeAtlasLoadTask atlasTask = onGl(renderer, () -> {
            ThemeAtlasLoadTask task = new ThemeAtlasLoadTask(renderer, RuntimeEnvironment.getApplication(), R.raw.xxhdpi_ui_png, R.raw.xxhdpi_ui_bin);
            task.start();
            return task;
        });
        // The task finishes on the GL thread; its atlas is set after its finished flag.
        HostLoad.waitFor(() -> atlasTask.getAtlas() != null || atlasTask.getError() != null);
        assertNotNull("ui atlas, error=" + atlasTask.getError(), atlasTask.getAtlas());
        // The atlas goes into the static UiAssets instance that the widgets draw from, so it has
        // to be set before any of them are built.
        UiAssets.getInstance().atlas = atlasTask.getAtlas();
        ThreadStage stage = new ThreadStage(renderer);
        stage.setSize(480, 800);

        // the location's name, temperature and sky
        PhoneInspector inspector = new PhoneInspector(momentModel);
        TemperatureIndicator temperature = new TemperatureIndicator(momentModel);
        InspectorFolder folder = new InspectorFolder(inspector, temperature);
        stage.addChild(folder);
        folder.setWidth(480);
        folder.validate();
        assertEquals("Oxford", inspector.getNameText().getText());
        String degrees = WeatherUtil.formatTemperature(home.weather.current.weather, false);
        assertEquals(degrees, temperature.getLabel().getText());
        assertEquals(degrees, inspector.getTemperatureText().getText());
        String sky = WeatherUtil.formatDescription(home.weather.current.weather);
        assertFalse(sky.isEmpty());
        assertEquals(sky, inspector.getSkyText().getText());
        temperature.setExpandable(true);
        // A tap at the centre of the indicator; it toggles the folder only because the indicator
        // has just been made expandable.
        tap(stage, temperature, temperature.getWidth() / 2, temperature.getHeight() / 2);
        assertFalse("a tap on the expandable indicator closes the folder", folder.isOpen());
        folder.validate();
        assertFalse(inspector.isVisible());
        // Reopened so the inspector, whose weather state panel is used at the end, is shown again.
        folder.setOpen(true);

        // the forecast days and the time bar
        ForecastPanel forecast = new ForecastPanel(momentModel);
        TimeBar timeBar = new TimeBar(home, momentModel);
        // Linking the panel to the time bar is what makes a tap on a day cell move the bar's
        // moment, as the check after the day-cell tap shows.
        forecast.setTimeBar(timeBar);
        stage.addChild(forecast);
        stage.addChild(timeBar);
        forecast.setY(300);
        forecast.setWidth(480);
        forecast.validate();
        int days = home.weather.forecast.findForecastDayCount();
        assertTrue(days > 1);
        assertEquals(days, forecast.getCells().size());
        assertFalse(forecast.getCells().get(1).temperatureText.getText().isEmpty());
        timeBar.setY(400);
        timeBar.setWidth(480);
        timeBar.validate();
        // A target 5.5 h after the start of the bar; only its hour is compared, because mapping
        // the target to x and back loses precision below a pixel.
        long target = timeBar.getStartTime() + 5 * HOUR + HOUR / 2;
        float x = timeBar.xOfLocalTime(target);
        tap(stage, timeBar, x, 10);
        assertFalse(timeBar.getMoment().isLive());
        assertEquals(DateUtils.getHours(target), DateUtils.getHours(timeBar.getMoment().getLocalTimeMs()));
        timeBar.validate();
        // After validate the cursor sits within 1 px of the tapped x.
        assertEquals(x, timeBar.getCursor().getX(), 1);
        // The bar starts at the hour: its first hundredth of a pixel is a few seconds past it.
        if (System.currentTimeMillis() % HOUR < 5000) Thread.sleep(5000);
        // 0.01 px lies just past the bar's start, which maps to now and puts the moment back to
        // live.
        tap(stage, timeBar, 0.01f, 10);
        assertTrue("back to live at now", timeBar.getMoment().isLive());
        // A limit of 0 days ends the bar 24 h after the start of the start's day; -1 lifts the
        // limit again before the forecast tap.
        timeBar.setLimitedDayCount(0);
        timeBar.validate();
        assertEquals("an unlicensed last day ends the bar today", DateUtils.startOfDay(timeBar.getStartTime()) + 24 * HOUR, timeBar.getEndTime());
        timeBar.setLimitedDayCount(-1);
        ForecastPanel.DayCell tomorrow = forecast.getCells().get(1);
        // The tap goes to the cell's background, and the moment lands on that day's date plus 12
        // hours.
        tap(stage, tomorrow.background, 10, 10);
        assertEquals(tomorrow.date + 12 * HOUR, timeBar.getMoment().getLocalTimeMs());

        // the time of the moment
        TimeIndicator indicator = new TimeIndicator(momentModel.moment);
        stage.addChild(indicator);
        // 15:30 local time should show up in the label with its minutes, "30".
        momentModel.moment.setLocalTimeMs(DateUtils.createTime(2025, 1, 10, 15, 30, 0));
        indicator.validate();
        assertTrue(indicator.getTimeLabel().getTimeText().getText(), indicator.getTimeLabel().getTimeText().getText().contains("30"));
        // Puts the moment back to live so the weather state section works on current weather.
        momentModel.moment.goLive();
        momentModel.apply();

        // the weather state panel's reload: an update that ends in an error offers it
        WeatherStatePanel panel = inspector.getWeatherStatePanel();
        // Collects every task that the weather dispatches on onNewTask, so the reload can be
        // counted as a second launch.
        ArrayList<Object> launches = new ArrayList<>();
        Listener<Event> onNewTask = e -> launches.add(((TaskEvent) e).getTask());
        home.weather.getOnNewTask().add(onNewTask);
        home.weather.loadWeather(true);
        // Waits for the first load both to launch and to finish, so the injected error below is
        // not overwritten by that load's result.
        HostLoad.waitFor(() -> launches.size() == 1 && home.weather.getWeatherTask() == null);
        momentModel.apply();
        // The error is injected straight into the moment model's weather and then applied with the
        // weather delta flag set.
        momentModel.weather.setError(new AppException("error", "Update error"));
        momentModel.requestDelta().weather = true;
        momentModel.apply();
        panel.validate();
        assertNotNull(panel.getCurrentError());
        assertTrue(panel.isVisible());
        // The reload button is taken by position, as the second child of the content's first row,
        // so this depends on the order of the panel's layout.
        LayoutItem row = (LayoutItem) panel.getContent().getChildAt(0);
        ActionButton reload = (ActionButton) row.getChildAt(1);
        assertTrue("reload offered on an error", reload.isVisible());
        tap(stage, reload, reload.getWidth() / 2, reload.getHeight() / 2);
        HostLoad.waitFor(() -> launches.size() == 2);
        assertEquals("the reload launches a weather load", 2, launches.size());
        // apply runs inside the poll, because the panel's current error only clears once the
        // moment model has taken in the finished reload.
        HostLoad.waitFor(() -> {
            momentModel.apply();
            return home.weather.getWeatherTask() == null && panel.getCurrentError() == null;
        });
        assertNull(panel.getCurrentError());
        assertFalse(reload.isVisible());
        stage.dispose();
        renderer.dispose();
    }

    /**
     * Converts the target's local point to global and sends a down event, then an up event 50 ms
     * later at the same point.
     */
    private static void tap(ThreadStage stage, DisplayObject target, float localX, float localY) {
        Point2 p = target.localToGlobal(new Point2(localX, localY));
        long t = System.currentTimeMillis();
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), t);
        stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0), t + 50);
    }

    /**
     * Wraps the call in a FutureTask and posts it to the renderer's thread controller, which takes
     * a Kotlin function and so returns Unit. task.get blocks the test thread until the call has
     * run, and hands back its result or throws its failure wrapped in an ExecutionException.
     */
    private static <T> T onGl(Renderer renderer, java.util.concurrent.Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        renderer.getThreadController().post(() -> {
            task.run();
            return kotlin.Unit.INSTANCE;
        });
        return task.get();
    }
}
