package yo.host.migration;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import app.core.RsSystemContext;
import yo.host.AppdataPurgeScheduler;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.settings.HostPreferences;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.wallpaper.model.prefs.WallpaperPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.host.HostLoad.waitFor;

/**
 * Upkeep at start: the migrations run over an old install (options and preferences of an old
 * version), and the appdata purge removes only the photo landscapes nothing uses, once a day.
 * One host start for the class.
 */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    @Test
    public void migrationsOnAnOldInstallThenPurgeOfUnusedLandscapes() throws Exception {
        Context context = RsSystemContext.getInstance().getContext();

        // An install that last ran version 600, with the weather database of those versions and
        // the weather provider ids still kept with the geo location in the options file.
        HostPreferences.putInt("last_version_code", 600);
        File weatherDb = context.getDatabasePath("weather.db");
        weatherDb.getParentFile().mkdirs();
        assertTrue(weatherDb.createNewFile());
        try (FileWriter writer = new FileWriter(Options.getFile())) {
            writer.write("{\"recentLocations\": {\"location\": [{\"id\": \"gn:2643743\"}]},"
                    + " \"favoriteLocations\": {\"location\": [], \"geoLocation\": {\"locationId\": \"gn:2643743\","
                    + " \"providerId\": {\"current\": \"foreca\", \"forecast\": \"yrno\"}}}}");
        }

        Host host = HostLoad.load();

        // weather.db dropped once, flag kept
        assertFalse(weatherDb.exists());
        assertTrue(HostPreferences.getBoolean("weather_database_droped", false));
        // provider ids moved from the geo location to the weather manager
        GeoLocationInfo geo = host.getModel().getLocationManager().getGeoLocationInfo();
        assertNull(geo.getProviderId("current"));
        assertNull(geo.getProviderId("forecast"));
        assertEquals("foreca", WeatherManager.geti().getProviderId("current"));
        assertEquals("yrno", WeatherManager.geti().getProviderId("forecast"));
        // and the options to be saved no longer hold them
        waitFor(() -> !Options.getWrite().getJson().optJSONObject("favoriteLocations").optJSONObject("geoLocation").has("providerId"));
        assertFalse(Options.getWrite().getJson().optJSONObject("favoriteLocations").optJSONObject("geoLocation").has("providerId"));

        // Downloaded photo landscapes: the random landscape's (2469) and the wallpaper's (3333)
        // are in use, 1111 is not.
        File landscapes = LandscapeServer.resolveFile("landscape");
        File random = new File(landscapes, "2469");
        File wallpaper = new File(landscapes, "3333");
        File unused = new File(landscapes, "1111");
        for (File dir : new File[]{random, wallpaper, unused}) {
            assertTrue(dir.mkdirs());
            assertTrue(new File(dir, "photo.jpg").createNewFile());
        }
        WallpaperPrefs.setLandscapeId(LandscapeServer.resolvePhotoLandscapeUrl("3333"));
        HostPreferences.setNextPurgeTime(0);

        AppdataPurgeScheduler scheduler = new AppdataPurgeScheduler();
        long before = System.currentTimeMillis();
        scheduler.purgeIfDue();
        waitFor(() -> !unused.exists());
        assertFalse(unused.exists());
        assertTrue(random.exists());
        assertTrue(wallpaper.exists());
        long next = HostPreferences.getNextPurgeTime();
        assertTrue(next >= before + 24 * 60 * 60 * 1000L);

        // Not due again within the day: a newly unused landscape stays until the next purge.
        File unused2 = new File(landscapes, "5555");
        assertTrue(unused2.mkdirs());
        scheduler.purgeIfDue();
        waitFor(() -> !unused2.exists() || System.currentTimeMillis() > before + 2000);
        assertTrue(unused2.exists());
        assertEquals(next, HostPreferences.getNextPurgeTime());
    }
}
