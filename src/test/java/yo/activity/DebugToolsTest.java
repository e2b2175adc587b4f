/*
 * Drives the App's debug menu through three of its items in one test, with the App built by hand
 * on a plain FragmentActivity: the stage dump, checked in the log; the server URL dialog, checked
 * against DeviceCheck and YoServer; and the rain notification, checked in the NotificationManager.
 * The test raises two DebugFlags, so it keeps their earlier values in fields, and dispose writes
 * them back and disposes the App. clickMenuItem builds a fresh menu for every action, so each item
 * runs against the App's current state.
 */
package yo.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.core2.App;
import app.core2.TestApp;
import support.core.DebugFlags;
import yo.app.R;
import yo.host.HostLoad;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;
import yo.host.ui.SimpleListAdapter;
import yo.lib.model.StandInServer;
import yo.lib.model.server.YoServer;
import yo.notification.rain.RainNotificationController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug menu of the main screen's App (the stand-in server's home, Oxford), as a
 * developer's build shows it: the dump of the stage to the log, the server-URL setting (the
 * weather and location servers move to the URL entered) and a test notification (the umbrella
 * reminder, whatever the hour). The promo scenario is in app/scenario/PromoScenarioTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    /**
     * Started once for the class; its url goes into the preferences before the App is created, and
     * the URL dialog is checked against it.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Kept in a field so dispose can release it after a failed assertion too; it stays null when
     * the test fails before the App is built, and dispose checks for that.
     */
    private App app;
    /**
     * The DebugFlags values found before the test changed them; dispose writes them back so later
     * tests in the same JVM see the flags as they were.
     */
    private boolean crashlyticsEnabled;
    private boolean logEnabled;

    /**
     * The App of a page (a fragment) of the activity, as MainFragment holds it.
     */
    static class ScreenApp extends TestApp {
        ScreenApp(Fragment page) {
            super(page.getActivity());
            // The fragment is stored after the TestApp constructor has taken the page's activity,
            // so the App is tied to this page.
            fragment = page;
        }
    }

    @After
    public void dispose() {
        DebugFlags.crashlyticsEnabled = crashlyticsEnabled;
        DebugFlags.logEnabled = logEnabled;
        if (app != null) app.dispose();
        // Runs the main-looper tasks that dispose posted, so none of them spills into the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugMenuDumpsTheStageMovesTheServerAndShowsATestNotification() throws Exception {
        // A developer's build: the server entry and the test notifications are listed.
        crashlyticsEnabled = DebugFlags.crashlyticsEnabled;
        logEnabled = DebugFlags.logEnabled;
        DebugFlags.crashlyticsEnabled = true;
        DebugFlags.logEnabled = true;
        // Written before the App exists, so the App's first requests already go to the rule's
        // server.
        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("locationId", "2640729");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        Fragment page = new Fragment();
        // commitNow attaches the fragment at once, so page.getActivity() is not null when
        // ScreenApp reads it.
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        app = new ScreenApp(page);
        // parseIntent runs before onCreate so the locationId extra is in the startup params when
        // the App starts. The lifecycle calls then follow in order: preload into the layout,
        // start, resume. Only after content has started are the menu items used.
        app.startupParams.parseIntent(intent);
        app.onCreate();
        app.requestPreload(layout);
        app.onStart();
        app.resume();
        HostLoad.waitFor(app::isContentStarted);

        // The dump of the stage: the display tree with the scene's canvas goes to the log.
        ShadowLog.clear();
        clickMenuItem("Dump Sprite Tree");
        HostLoad.waitFor(() -> dumpLogged());
        assertTrue("stage dump in the log", dumpLogged());

        // The server URL: the dialog shows the setting; OK moves the servers to the URL entered.
        clickMenuItem("Server");
        AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText, filled in from the current setting.
        EditText input = (EditText) shadowOf(urlDialog).getView();
        assertEquals(server.url, input.getText().toString());
        // The assertions below only compare this string with what DeviceCheck and YoServer report.
        String otherUrl = "http://127.0.0.1:9";
        input.setText(otherUrl);
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle runs the work posted by the OK button before the setting is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(otherUrl, DeviceCheck.getServerUrl());
        assertEquals(otherUrl + "/weather", YoServer.geti().getServerScriptUrl());
        assertTrue(YoServer.geti().formatBaseUrlForWorldRequest().toString().startsWith(otherUrl));
        // Back to the stand-in server.
        clickMenuItem("Server");
        urlDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(urlDialog).getView()).setText(server.url);
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url + "/weather", YoServer.geti().getServerScriptUrl());

        // A test notification: the umbrella reminder for the home, at any hour.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        clickMenuItem("Rain notification");
        // The notification is posted after the click returns, so the test waits for the
        // controller's id to show up in the manager.
        HostLoad.waitFor(() -> shadowOf(manager).getNotification(RainNotificationController.NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(RainNotificationController.NOTIFICATION_ID);
        assertNotNull("umbrella reminder shown", notification);
        assertEquals("Umbrella reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Oxford"));
    }

    /**
     * True once any message logged under the tag YoPrint contains "canvas"; entries with a null
     * message are skipped.
     */
    private boolean dumpLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YoPrint")) {
            if (item.msg != null && item.msg.contains("canvas")) return true;
        }
        return false;
    }

    /**
     * Opens the debug menu as the main screen does and taps the item of the label.
     */
    private void clickMenuItem(String label) {
        // A new menu from the App on every call; it is shown and the looper idled so the list and
        // its adapter exist before the lookup.
        AlertDialog menu = new DebugMenu(app).createDebugMenu();
        menu.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = menu.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Scans the adapter by label and clicks the first match, passing the view the adapter
        // builds, with position and id both i.
        for (int i = 0; i < adapter.getCount(); i++) {
            SimpleListAdapter.Item item = (SimpleListAdapter.Item) adapter.getItem(i);
            if (item.label.equals(label)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item carries the label, for example when the flags leave that entry
        // out of the menu.
        throw new AssertionError("no menu item " + label);
    }
}
