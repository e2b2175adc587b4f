package yo.activity;

import android.app.Activity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core2.App;
import app.core2.PermissionCallback;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;
import yo.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The location back stack (J5) on the main screen's App: going back re-selects the previous
 * location, then the home.
 */
@RunWith(RobolectricTestRunner.class)
public class BackStackControllerTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Before
    public void load() throws Exception {
        HostLoad.load(server.url);
    }

    @Test
    public void backReselectsThePreviousLocationThenHome() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        App app = new App(activity, "app") {
            @Override
            public void requestPermissions(String[] perms, PermissionCallback callback) {
            }

            @Override
            public void handleRequestCode(int requestCode) {
            }

            @Override
            public void checkPermissions(PermissionCallback callback) {
            }

            @Override
            protected void onContentReady() {
            }
        };
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        BackStackController controller = new BackStackController(app, null);
        assertFalse("nothing to go back to", controller.handleBack());

        // Closing the search on an empty stack leaves no entry.
        controller.selectLocation("gn:2643743", true);
        assertFalse(controller.handleBack());

        controller.selectLocation("gn:2643743", false);
        controller.selectLocation("gn:3143244", false);
        controller.selectLocation("gn:3143244", false);
        assertTrue(controller.handleBack());
        assertEquals("gn:2643743", manager.getSelectedId());
        assertTrue(controller.handleBack());
        assertEquals("#home", manager.getSelectedId());
        assertFalse(controller.handleBack());

        // Reset to home empties the stack.
        controller.selectLocation("gn:2643743", false);
        app.resetToHomeSignal.dispatch(null);
        assertFalse(controller.handleBack());
        controller.dispose();
        app.dispose();
    }
}
