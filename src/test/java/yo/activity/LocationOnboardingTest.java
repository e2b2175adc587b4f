/*
 * Holds the geo-fix path and the static helpers that the other two onboarding classes import.
 * start builds MainActivity through MainScreen and waits for both the permission page and the IP
 * location. answerPermission taps Next and plays back the system's answer, click taps a view of
 * the current fragment, and waitForMainScreen waits for MainScreen.fragment. homeId reads the
 * fixed home from the host's LocationManager. Callers keep this order: start, answerPermission,
 * whatever the next page asks, then waitForMainScreen and homeId.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import yo.activity.location.LocationPermissionFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.settings.DeviceCheck;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.waitFor;

/**
 * The first start with no home (no location permission yet) runs the location onboarding:
 * the permission's explanation, then with the permission a geo fix that becomes the home; without
 * it the IP location from the stand-in server (London) to confirm; that refused, the city pick
 * through the location search. Each ends on the main screen. The host starts once per JVM and
 * keeps the home it found, so each path is a class of its own (surefire forks one JVM a class):
 * the geo fix here, LocationOnboardingIpConfirmTest and LocationOnboardingCityPickTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOnboardingTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    static MainActivity start(String serverUrl) throws InterruptedException {
        // The plain Android location path: there are no Google Play services here.
        DeviceCheck.setGeoLocationMonitor("pure_android");
        MainActivity activity = MainScreen.build(serverUrl, new Intent(Intent.ACTION_MAIN), false).get();
        waitFor(() -> activity.getCurrentFragment() instanceof LocationPermissionFragment);
        assertTrue(activity.getCurrentFragment() instanceof LocationPermissionFragment);
        // The IP location is known before the permission is answered.
        waitFor(() -> activity.getOnboardingController().getIpLocationInfo() != null);
        return activity;
    }

    /**
     * Next on the explanation, then the permission's answer as the system gives it.
     */
    static void answerPermission(MainActivity activity, boolean grant) {
        // Next on the explanation makes the activity request the permissions; the shadow records
        // the request instead of showing a system dialog.
        click(activity, R.id.button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, in the order of the request, all granted or all
        // denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting in the application's shadow makes later permission checks pass too, not only
        // the callback; on a denial nothing is granted, so those checks keep failing.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The recorded request code goes back so the activity can match the answer to its request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static void click(MainActivity activity, int id) {
        Fragment fragment = activity.getCurrentFragment();
        // requireView throws when the current fragment has no view yet; an id missing from the
        // view fails on the click.
        View button = fragment.requireView().findViewById(id);
        button.performClick();
    }

    /**
     * The home that onboarding fixed (without one, the home would resolve to the IP location).
     */
    static String homeId() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        // Turned into a string so callers can print it and check its end.
        return String.valueOf(locationManager.getFixedHomeId());
    }

    static void waitForMainScreen(MainActivity activity) throws InterruptedException {
        waitFor(() -> MainScreen.fragment(activity) != null);
        // Makes the test fail at this point when the wait ends without the main fragment.
        assertTrue(MainScreen.fragment(activity) != null);
    }

    @Test
    public void permissionAndGeoFixMakeTheHome() throws Exception {
        android.location.LocationManager androidLm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Set as the network provider's last known location before start, so the fix is there as
        // soon as the permission is granted; a 50 m accuracy and the current time make it a fresh
        // fix.
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.9127);
        fix.setLongitude(10.7461);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        shadowOf(androidLm).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, fix);
        MainActivity activity = start(server.url);

        answerPermission(activity, true);
        waitForMainScreen(activity);
        // The geo fix has to lead to the home id ending in "3143244".
        assertTrue(homeId(), homeId().endsWith("3143244"));
    }
}
