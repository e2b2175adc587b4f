/*
 * Runs RemoteConfigSetupTask to completion, then reads values through the controller from
 * Host.getInstance().getSettings(). It checks defaulted keys, keys with no default, and the rule
 * by which shouldDownload compares the saved attempt time with downloadIntervalMs.
 */
package yo.host.remoteconfig;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s.a.i0.time.DateUtils;
import yo.host.Host;
import yo.host.HostLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The remote config as the host sets it up: the in-app defaults (res/xml/remote_config_defaults)
 * read through the controller's typed getters, keys without a default, and the hourly download
 * rule.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void defaultsReadThroughTypedGetters() throws Exception {
        RemoteConfigSetupTask setup = new RemoteConfigSetupTask();
        setup.start();
        // The task finishes on its own schedule, so the getters are read only after waitFor sees
        // isFinished.
        HostLoad.waitFor(setup::isFinished);
        assertTrue(setup.isFinished());

        RemoteConfigController config = Host.getInstance().getSettings();
        assertEquals(15000L, config.getLongValue("transient_weather_radius_meters"));
        // One default, 15000, reads as 15000L from the long getter and as "15000" from the string
        // getter.
        assertEquals("15000", config.getStringValue("transient_weather_radius_meters"));
        assertTrue(config.getBooleanValue("first_home_weather_provider_is_default"));
        assertTrue(config.getBooleanValue("schedule_downloads_when_foreground_service_2"));
        assertFalse(config.isInternetAccessLocked());
        assertFalse(config.isRequestLogDisabled());

        // A key without a default reads as 0, false or "".
        assertEquals(0L, config.getLongValue("mandatory_version_code"));
        assertFalse(config.getBooleanValue("no_such_key"));
        assertEquals("", config.getStringValue("limit_background_weather"));
        assertFalse(config.isMandatoryUpdate());
        // With the key limit_background_weather empty, background weather isn't allowed even for a
        // null location id.
        assertFalse(config.isBackgroundWeatherAllowed(null));

        // Due before any attempt; an attempt now makes the next one due only after the interval.
        RemoteConfigController.resetAttemptTimestamp();
        assertTrue(config.shouldDownload());
        RemoteConfigController.saveAttemptTimestamp(DateUtils.now());
        assertFalse(config.shouldDownload());
        // With the interval at D ms, an attempt saved at now − D − 60000 lies a minute past the
        // interval, so a download is due again.
        RemoteConfigController.saveAttemptTimestamp(DateUtils.now() - RemoteConfigController.downloadIntervalMs - 60000);
        assertTrue(config.shouldDownload());
    }
}
