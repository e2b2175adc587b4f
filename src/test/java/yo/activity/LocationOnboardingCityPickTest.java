/*
 * Walks one path of the onboarding using LocationOnboardingTest's helpers: the permission is
 * granted but no last known location is set, so LocationSelectFragment shows. Its right button
 * starts LocationSearchActivity for a result, the test feeds back a picked id, and the fixed home
 * must end with that id.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.activity.location.LocationSelectFragment;
import yo.app.R;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.LocationOnboardingTest.answerPermission;
import static yo.activity.LocationOnboardingTest.click;
import static yo.activity.LocationOnboardingTest.homeId;
import static yo.activity.LocationOnboardingTest.start;
import static yo.activity.LocationOnboardingTest.waitForMainScreen;
import static yo.activity.MainScreen.waitFor;

/**
 * The location onboarding (see LocationOnboardingTest): with the permission granted the city
 * pick shows while the geo location runs; before any fix, the city picked in the location search
 * becomes the home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOnboardingCityPickTest {
    /**
     * Started once for the class; start passes its url to the main screen.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void theCityIsPickedInTheSearch() throws Exception {
        MainActivity activity = start(server.url);

        answerPermission(activity, true);
        waitFor(() -> activity.getCurrentFragment() instanceof LocationSelectFragment);
        assertTrue(activity.getCurrentFragment() instanceof LocationSelectFragment);
        // The shadow records the search activity started for a result instead of running it.
        click(activity, R.id.right_button);
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocationSearchActivity.class.getName(), search.getComponent().getClassName());
        // Delivers RESULT_OK with extraLocationId "3143244", as the search would on return; it is
        // the same id the home must end with below.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", "3143244"));
        waitForMainScreen(activity);
        // homeId() is the message so a failure shows the actual id; the check is on the end of the
        // string, so anything before the id passes.
        assertTrue(homeId(), homeId().endsWith("3143244"));
    }
}
