/*
 * Opens the units step (root row 2) for a loaded home location with weather and checks two rules
 * in order. First, leaving an aspect page (row 2) without a click keeps the metric system. Second,
 * the pressure-level page (row 5) switches the system to custom and decides which pressure
 * WeatherUtil formats.
 */
package yo.tv.settings;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.lib.unit.UnitManager;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The units steps' rules: an aspect page that is left without a choice changes nothing, the
 * pressure level has its own two options and decides which pressure WeatherUtil shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TvUnitsRulesTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void aspectPagesSaveOnlyAChoiceAndPressureLevelPicksThePressure() throws Exception {
        MomentWeather weather = HostLoad.homeWithWeather(HostLoad.load(server.url)).weather.current.weather;
        TvSettings tv = TvSettings.open();
        tv.click(2);

        // Opened and left without a click: the metric system stays selected.
        tv.click(2);
        tv.back();
        assertEquals("metric", UnitManager.getInstance().getUnitSystem().id);

        // The pressure level (row 5): sea level, then the location's own pressure again.
        SettingOptionsFragment level = (SettingOptionsFragment) tv.click(5);
        assertEquals(2, level.getActions().size());
        // Row 0 picks sea level, and row 1 below picks the location's own pressure.
        tv.click(0);
        tv.back();
        assertEquals("custom", UnitManager.getInstance().getUnitSystem().id);
        String sea = UnitManager.getInstance().format("pressure", weather.pressure.getValueSea(), true);
        String station = UnitManager.getInstance().format("pressure", weather.pressure.getValue(), true);
        // Both values are formatted the same way. They must differ, or the assertions below could
        // not tell sea-level pressure from the location's own pressure.
        assertNotEquals(sea, station);
        assertEquals(sea, WeatherUtil.formatPressureValue(weather));
        tv.click(5);
        tv.click(1);
        tv.back();
        assertEquals(station, WeatherUtil.formatPressureValue(weather));
    }
}
