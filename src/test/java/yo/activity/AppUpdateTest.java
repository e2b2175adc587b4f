/*
 * Runs the update flow twice. First, the tip controller's session runs with no store available:
 * its callback receives a non-null AppException and opens the store page, which is checked through
 * the started activity. Second, an AppUpdateController is given a FakeAppUpdateManager and driven
 * through the dialog, acceptance, download, restart snackbar and install. onUpdateComplete with
 * RESULT_OK then ends the session with a null error. waitFor sits between steps because the
 * controller reacts to the fake asynchronously.
 */
package yo.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppException;
import yo.host.model.HostModel;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.waitFor;

/**
 * The in-app update through Play's app-update package. Here there is no Play Store, so the
 * main screen's update session ends with an error, on which the program opens the store page
 * instead. The flow itself, with the package's FakeAppUpdateManager in the controller: the Play
 * dialog, the download, the restart snackbar and the install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void noStoreThenFakeFlexibleUpdate() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.build(server.url, new Intent(Intent.ACTION_MAIN), true);
        MainFragment fragment = MainScreen.start(controller);
        Activity activity = controller.get();

        // No Play Store: the update info fails and the session reports an error, on which the
        // menu's "update" item opens the store page.
        AppException[] result = {null};
        boolean[] called = {false};
        fragment.getTipController().startUpdateSession(AppUpdateType.FLEXIBLE, ae -> {
            called[0] = true;
            result[0] = ae;
            fragment.openWebsite();
        });
        waitFor(() -> called[0]);
        assertTrue(called[0]);
        assertNotNull(result[0]);
        // The callback's openWebsite started a VIEW intent whose data is the store url.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(HostModel.getStoreUrl(), store.getDataString());

        // The flow with a fake store that has version 2 for a flexible update.
        FakeAppUpdateManager fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // The fake offers version code 2 for the flexible update type.
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        AppUpdateController update = new AppUpdateController(fragment, fake);
        // Reset so that only the second session's callback can set it.
        called[0] = false;
        update.startUpdateSession(AppUpdateType.FLEXIBLE, ae -> {
            called[0] = true;
            result[0] = ae;
        });
        waitFor(fake::isConfirmationDialogVisible);
        assertTrue("Play's update dialog", fake.isConfirmationDialogVisible());
        assertEquals(Integer.valueOf(AppUpdateType.FLEXIBLE), fake.getTypeForUpdateInProgress());
        // These calls move the fake through acceptance and download in the order of a real update.
        // The download completing is what brings up the snackbar awaited next.
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("YoWindow update has just been downloaded.", text.getText().toString());
        View restart = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        // Tapping the snackbar's action starts the install, which the fake shows as its install
        // splash screen.
        restart.performClick();
        waitFor(fake::isInstallSplashScreenVisible);
        assertTrue("installing", fake.isInstallSplashScreenVisible());
        fake.installCompletes();
        // Called directly with RESULT_OK, as if the activity result had arrived; the session
        // callback then receives null.
        update.onUpdateComplete(Activity.RESULT_OK);
        assertTrue(called[0]);
        assertNull("success", result[0]);
        assertFalse(fake.isInstallSplashScreenVisible());
        update.dispose();
    }
}
