/*
 * With the permission denied, the onboarding moves to ConfirmationFragment, which offers the IP
 * location that start has already waited for; its right button accepts it, and the main screen
 * opens with a home id ending in "2643743".
 */
package yo.activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.activity.location.ConfirmationFragment;
import yo.app.R;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertTrue;
import static yo.activity.LocationOnboardingTest.answerPermission;
import static yo.activity.LocationOnboardingTest.click;
import static yo.activity.LocationOnboardingTest.homeId;
import static yo.activity.LocationOnboardingTest.start;
import static yo.activity.LocationOnboardingTest.waitForMainScreen;
import static yo.activity.MainScreen.waitFor;

/**
 * The location onboarding (see LocationOnboardingTest): without the permission, the IP location
 * (London) confirmed becomes the home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOnboardingIpConfirmTest {
    /**
     * Started once for the class; it supplies the IP location that start waits for.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void withoutPermissionTheIpLocationIsConfirmed() throws Exception {
        MainActivity activity = start(server.url);

        answerPermission(activity, false);
        waitFor(() -> activity.getCurrentFragment() instanceof ConfirmationFragment);
        assertTrue(activity.getCurrentFragment() instanceof ConfirmationFragment);
        // On this page the right button confirms the offered location, whereas in
        // LocationSelectFragment it opens the search.
        click(activity, R.id.right_button);
        waitForMainScreen(activity);
        // The home id is the failure message, so a wrong home is shown as it was found.
        assertTrue(homeId(), homeId().endsWith("2643743"));
    }
}
