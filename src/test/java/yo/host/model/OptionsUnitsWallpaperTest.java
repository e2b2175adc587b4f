/*
 * Writes an options file by hand before the host loads, then checks three things. The unit manager
 * picks up the custom unit system from that file. Saving options through the model sync puts the
 * same units back into the write-side JSON. A landscape id mapping given to
 * updateLandscapeReferences rewrites the wallpaper preference.
 */
package yo.host.model;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.util.Collections;

import support.lib.unit.UnitManager;
import support.lib.unit.UnitSystem;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.prefs.WallpaperPrefs;

import static org.junit.Assert.assertEquals;

/**
 * The custom unit system is read from the options at start and written back before a save; the
 * wallpaper's landscape id follows a landscape id replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsUnitsWallpaperTest {

    @Test
    public void customUnitSystemReadAndWrittenWallpaperLandscapeReplaced() throws Exception {
        // The file has to exist before HostLoad.load, since the options are read at start; it
        // holds only the unitSystem key.
        try (FileWriter writer = new FileWriter(Options.getFile())) {
            writer.write("{\"unitSystem\": {\"selected\": \"custom\", \"customUnitSystem\":"
                    + " {\"temperature\": \"f\", \"pressure\": \"mmhg\", \"wind_speed\": \"mps\", \"distance\": \"mile\"}}}");
        }
        Host host = HostLoad.load();

        UnitSystem system = UnitManager.getInstance().getUnitSystem();
        assertEquals("custom", system.id);
        assertEquals("f", system.getUnit("temperature"));
        assertEquals("mmhg", system.getUnit("pressure"));
        assertEquals("mps", system.getUnit("wind_speed"));
        assertEquals("mile", system.getUnit("distance"));

        // The write-side JSON is read after saveOptions, so the checks see what the sync wrote and
        // not the file loaded at start.
        host.getModel().getModelSync().saveOptions();
        JSONObject custom = Options.getWrite().getJson().getJSONObject("unitSystem").getJSONObject("customUnitSystem");
        assertEquals("f", custom.getString("temperature"));
        assertEquals("mile", custom.getString("distance"));

        WallpaperPrefs.setLandscapeId("com.yowindow.old");
        // The map pairs the old id with the new one, and the wallpaper preference holds the old
        // id, so it must come out as the new one.
        host.getModel().getModelSync().updateLandscapeReferences(Collections.singletonMap("com.yowindow.old", "com.yowindow.new"));
        assertEquals("com.yowindow.new", WallpaperPrefs.getLandscapeId());
    }
}
