/*
 * Builds a fresh popup from the main menu resource on each open, anchored at the end edge of the
 * fragment's view, and maps each item to one fragment call. open does nothing before start or
 * after dispose, which also drops the fragment. The expected order is start, then any number of
 * opens, then dispose.
 */
package yo.activity;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import yo.app.R;

/**
 * The main screen's menu (the HUD's menu button opens it): the location search, the landscape
 * organizer, the radar and the settings.
 */
public class MenuController {
    private MainFragment fragment;
    private PopupMenu popup;
    private boolean started;

    public MenuController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        started = true;
    }

    public void open() {
        View view = fragment == null ? null : fragment.getView();
        if (!started || view == null) {
            return;
        }
        // Only one popup is kept: a popup that is still open is dismissed before the new one takes
        // its place.
        if (popup != null) {
            popup.dismiss();
        }
        popup = new PopupMenu(fragment.getActivity(), view, Gravity.END);
        popup.inflate(R.menu.main);
        popup.setOnMenuItemClickListener(this::onItemSelected);
        // Clearing the field on dismiss lets later open and dispose calls see that no popup is
        // showing.
        popup.setOnDismissListener(menu -> popup = null);
        popup.show();
    }

    private boolean onItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_location) {
            fragment.showSearchOptions();
        } else if (id == R.id.menu_landscape) {
            fragment.openLandscapeOrganizer(null, null);
        } else if (id == R.id.menu_radar) {
            fragment.openRadar();
        } else if (id == R.id.menu_settings) {
            fragment.openOptionsActivity();
        } else {
            // Unknown items return false, so the popup reports the click as not handled.
            return false;
        }
        return true;
    }

    public void dispose() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        started = false;
        fragment = null;
    }
}
