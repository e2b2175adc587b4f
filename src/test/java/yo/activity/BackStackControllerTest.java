/*
 * Uses the main screen's location search three times, then presses back. pick opens the wallpaper
 * controller's popup menu, chooses the location item, types a name, waits for the server's
 * suggestion, taps it, and waits until the search list is gone. With no fixed home yet, the first
 * pick becomes the fixed home while the selection stays "#home". Each later pick pushes the
 * previous selection, so back returns through them to "#home", and one more back finishes the
 * activity.
 */
package yo.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.view.ListItem;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.waitFor;

/**
 * On the main screen, locations picked in the menu's location search go on the back stack
 * (the first pick, with no fixed home yet, becomes the home); back re-selects the previous one,
 * then the home, then leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class BackStackControllerTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void backReselectsThePreviousLocationThenHome() throws Exception {
        ActivityController<MainActivity> controller = MainScreen.build(server.url, new Intent(Intent.ACTION_MAIN), true);
        MainActivity activity = controller.get();
        MainFragment fragment = MainScreen.start(controller);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // A fresh start selects the "#home" alias.
        assertEquals("#home", manager.getSelectedId());

        // With no fixed home yet, the search asks for the home: the first pick becomes it.
        pick(activity, fragment, "Oslo");
        assertEquals("gn:3143244", manager.getFixedHomeId());
        assertEquals("#home", manager.getSelectedId());
        pick(activity, fragment, "Oxford");
        // Waits because the picked location is selected asynchronously after the search closes.
        waitFor(() -> "gn:2640729".equals(manager.getSelectedId()));
        pick(activity, fragment, "London");
        waitFor(() -> "gn:2643743".equals(manager.getSelectedId()));
        assertEquals("gn:2643743", manager.getSelectedId());

        activity.onBackPressed();
        // Read right away: back re-selects the previous location before onBackPressed returns.
        assertEquals("gn:2640729", manager.getSelectedId());
        activity.onBackPressed();
        assertEquals("#home", manager.getSelectedId());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Finishing only shows after the main looper runs the work that the last back posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * The menu's location search: the name typed, its suggestion from the server tapped.
     */
    private static void pick(MainActivity activity, MainFragment fragment, String name) throws InterruptedException {
        fragment.getWallpaperController().open();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the popup's click listener directly, as a tap on the location item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_location));
        // Drains the main looper so the search view exists before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.search_text)).setText(name);
        ListView list = activity.findViewById(R.id.search_list);
        // The suggestions come from the server asynchronously, so the test waits until a matching
        // row appears.
        waitFor(() -> indexOf(list, name) >= 0);
        int index = indexOf(list, name);
        assertTrue(name + " suggested", index >= 0);
        // Taps the row by position; the handler is given no view.
        list.performItemClick(null, index, 0);
        waitFor(() -> activity.findViewById(R.id.search_list) == null);
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            ListItem item = (ListItem) list.getItemAtPosition(i);
            // Skips rows that are not LocationItem and home rows, and matches on the start of the
            // title, so extra text after the name still matches; the first such row wins.
            if (item instanceof LocationItem && !item.isHome && ((LocationItem) item).title.startsWith(name)) return i;
        }
        return -1;
    }
}
