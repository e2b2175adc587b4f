/*
 * Drives one running MainActivity through three push intents, delivered in turn with newIntent,
 * and checks what each produces: a dialog, a started activity, or both. push() builds the extras
 * all three share, and each step adds its own. The steps depend on their order. The landscape step
 * waits for a dialog that is not the update one. The link step relies on the store intent having
 * already been taken off Robolectric's queue of started activities.
 */
package yo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.model.HostModel;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.waitFor;

/**
 * Push: a tapped push notification (the launcher's intent with origin "firebase-notification")
 * is routed by NotificationHandler: a newer version code asks for the update (which opens the
 * store page), a landscape shows its message, and a link opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * A launcher-action intent carrying origin "firebase-notification" and the id and title
     * extras. Callers add the extras specific to each kind of push.
     */
    private static Intent push(String id, String title) {
        return new Intent(Intent.ACTION_MAIN)
                .putExtra("origin", "firebase-notification")
                .putExtra("id", id)
                .putExtra("title", title);
    }

    @Test
    public void routesUpdateLandscapeAndLink() throws Exception {
        // With location granted, the main screen comes without onboarding, so the pushes reach an
        // activity that is already showing it.
        ActivityController<MainActivity> controller = MainScreen.build(server.url, new Intent(Intent.ACTION_MAIN), true);
        MainScreen.start(controller);
        MainActivity activity = controller.get();

        // An update prompt: its Update button opens the store page.
        controller.newIntent(push("update", "New version").putExtra("versionCode", "100000"));
        // Waits for the first dialog. The assertion after the wait reports a timeout, because
        // waitFor itself never fails.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(update);
        assertEquals("New version", shadowOf(update).getTitle().toString());
        // The positive button must start an ACTION_VIEW activity whose data is
        // HostModel.getStoreUrl().
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so the link step later sees
        // only its own intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(HostModel.getStoreUrl(), store.getDataString());

        // A landscape's message.
        controller.newIntent(push("landscape", "A new landscape")
                .putExtra("message", "The town in winter")
                .putExtra("landscape", "com.yowindow.town"));
        // Identity comparison: the latest dialog stays the update dialog until the landscape
        // dialog appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update);
        AlertDialog landscape = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(update, landscape);
        assertEquals("A new landscape", shadowOf(landscape).getTitle().toString());
        assertEquals("The town in winter", shadowOf(landscape).getMessage().toString());

        // A link opens in the browser.
        controller.newIntent(push("url", "News").putExtra("url", "http://example.org/news"));
        // Passes only on a new start, because the store intent was already taken from the queue
        // above.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.org/news", link.getDataString());
    }
}
