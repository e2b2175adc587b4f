package yo.activity;

import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import yo.activity.location.ConfirmationFragment;
import yo.activity.location.LocationPermissionFragment;
import yo.activity.location.LocationSelectFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.settings.DeviceCheck;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.waitFor;

/**
 * J3: the first start with no home (no location permission yet) runs the location onboarding:
 * the permission's explanation, then with the permission a geo fix that becomes the home; without
 * it the IP location from the stand-in server (London) to confirm; that refused, the city pick
 * through the location search. Each ends on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOnboardingTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    private ActivityController<MainActivity> controller;

    private MainActivity start() throws InterruptedException {
        // The plain Android location path: there are no Google Play services here.
        DeviceCheck.setGeoLocationMonitor("pure_android");
        controller = MainScreen.build(server.url, new Intent(Intent.ACTION_MAIN), false);
        MainActivity activity = controller.get();
        waitFor(() -> activity.getCurrentFragment() instanceof LocationPermissionFragment);
        assertTrue(activity.getCurrentFragment() instanceof LocationPermissionFragment);
        // The IP location is known before the permission is answered.
        waitFor(() -> activity.getOnboardingController().getIpLocationInfo() != null);
        return activity;
    }

    /**
     * Next on the explanation, then the permission's answer as the system gives it.
     */
    private static void answerPermission(MainActivity activity, boolean grant) {
        click(activity, R.id.button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void click(MainActivity activity, int id) {
        Fragment fragment = activity.getCurrentFragment();
        View button = fragment.requireView().findViewById(id);
        button.performClick();
    }

    private static String homeId() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        return locationManager.resolveHomeId();
    }

    private static void waitForMainScreen(MainActivity activity) throws InterruptedException {
        waitFor(() -> MainScreen.fragment(activity) != null);
        assertTrue(MainScreen.fragment(activity) != null);
    }

    @Test
    public void permissionAndGeoFixMakeTheHome() throws Exception {
        android.location.LocationManager androidLm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.9127);
        fix.setLongitude(10.7461);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        shadowOf(androidLm).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, fix);
        MainActivity activity = start();

        answerPermission(activity, true);
        waitForMainScreen(activity);
        assertTrue(homeId(), homeId().endsWith("3143244"));
    }

    @Test
    public void withoutPermissionTheIpLocationIsConfirmed() throws Exception {
        MainActivity activity = start();

        answerPermission(activity, false);
        waitFor(() -> activity.getCurrentFragment() instanceof ConfirmationFragment);
        assertTrue(activity.getCurrentFragment() instanceof ConfirmationFragment);
        click(activity, R.id.right_button);
        waitForMainScreen(activity);
        assertTrue(homeId(), homeId().endsWith("2643743"));
    }

    @Test
    public void refusedTheCityIsPickedInTheSearch() throws Exception {
        MainActivity activity = start();

        answerPermission(activity, false);
        waitFor(() -> activity.getCurrentFragment() instanceof ConfirmationFragment);
        click(activity, R.id.left_button);
        waitFor(() -> activity.getCurrentFragment() instanceof LocationSelectFragment);
        assertTrue(activity.getCurrentFragment() instanceof LocationSelectFragment);
        click(activity, R.id.right_button);
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocationSearchActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", "3143244"));
        waitForMainScreen(activity);
        assertTrue(homeId(), homeId().endsWith("3143244"));
    }
}
