/*
 * Drives TvSettings through the weather-provider steps and answers each dialog with Yes through
 * confirm. The home location first gets its own current-weather provider, which is what makes the
 * first Back raise a dialog. Both halves share the same open TvSettings and the WeatherManager
 * state that the first half leaves behind.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current weather step's dialogs on Back: a home location with its own provider asks whether
 * to drop it, and Foreca for the current weather offers Foreca's forecast as well.
 */
@RunWith(RobolectricTestRunner.class)
public class TvProviderRulesTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private static void confirm(TvSettings tv, String message) {
        // Takes the most recent AlertDialog, checks that its message contains the expected text,
        // and presses the positive button; settle then runs the fragment work the answer starts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tv.settle();
    }

    @Test
    public void homeProviderIsDroppedOnYesAndForecaOffersItsForecast() throws Exception {
        Host host = HostLoad.load(server.url);
        LocationInfo home = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId());
        // Giving the home location "yrno" for the current weather is the precondition for the
        // dialog that offers to drop it.
        home.setProviderId("current", "yrno");
        home.apply();
        TvSettings tv = TvSettings.open();
        // Root row 5 opens the weather-provider step. Row 1 there opens the current-weather step,
        // whose row 5 the dialog below names as Open Weather Map.
        tv.click(5);

        // Open Weather Map while the home location has its own provider: Back asks first.
        tv.click(1);
        tv.click(5);
        // Back stays on the current-weather step while the dialog is open; only Yes moves on to
        // the provider step.
        assertTrue(tv.back() instanceof CurrentWeatherFragment);
        confirm(tv, "Open Weather Map");
        assertTrue(tv.top() instanceof WeatherProviderFragment);
        // Yes clears the home location's own provider, and the global current provider becomes
        // "owm".
        assertNull(home.getProviderId("current"));
        assertEquals("owm", WeatherManager.geti().getProviderId("current"));

        // Foreca: Back offers its forecast too; Yes sets both.
        tv.click(1);
        tv.click(3);
        assertTrue(tv.back() instanceof CurrentWeatherFragment);
        confirm(tv, "Foreca");
        assertTrue(tv.top() instanceof WeatherProviderFragment);
        assertEquals("foreca", WeatherManager.geti().getProviderId("current"));
        assertEquals("foreca", WeatherManager.geti().getProviderId("forecast"));
    }
}
