package yo.host.model;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileWriter;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import support.lib.unit.UnitManager;
import support.lib.unit.UnitSystem;
import yo.host.Host;
import yo.host.YoWindowApplication;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.prefs.WallpaperPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom unit system is read from the options at start and written back before a save; the
 * wallpaper's landscape id follows a landscape id replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class OptionsUnitsWallpaperTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void customUnitSystemReadAndWrittenWallpaperLandscapeReplaced() throws Exception {
        try (FileWriter writer = new FileWriter(Options.getFile())) {
            writer.write("{\"unitSystem\": {\"selected\": \"custom\", \"customUnitSystem\":"
                    + " {\"temperature\": \"f\", \"pressure\": \"mmhg\", \"wind_speed\": \"mps\", \"distance\": \"mile\"}}}");
        }
        Host host = Host.getInstance();
        boolean[] loaded = {false};
        host.requestLoad(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        assertTrue(loaded[0]);

        UnitSystem system = UnitManager.getInstance().getUnitSystem();
        assertEquals("custom", system.id);
        assertEquals("f", system.getUnit("temperature"));
        assertEquals("mmhg", system.getUnit("pressure"));
        assertEquals("mps", system.getUnit("wind_speed"));
        assertEquals("mile", system.getUnit("distance"));

        host.getModel().getModelSync().saveOptions();
        JSONObject custom = Options.getWrite().getJson().getJSONObject("unitSystem").getJSONObject("customUnitSystem");
        assertEquals("f", custom.getString("temperature"));
        assertEquals("mile", custom.getString("distance"));

        WallpaperPrefs.setLandscapeId("com.yowindow.old");
        host.getModel().getModelSync().updateLandscapeReferences(Collections.singletonMap("com.yowindow.old", "com.yowindow.new"));
        assertEquals("com.yowindow.new", WallpaperPrefs.getLandscapeId());
    }
}
