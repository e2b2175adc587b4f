/*
 * Adds a TV parent lookup and a long toast that names a location to the main weather page.
 */
package yo.tv;

import android.widget.Toast;

import yo.activity.MainFragment;

/**
 * The weather page on a TV: the main page inside TvRootFragment, whose screen controller is the
 * TV's.
 */
public class TvFragment extends MainFragment {
    public TvRootFragment getRootFragment() {
        // Only valid inside TvRootFragment; any other parent makes the cast throw
        // ClassCastException.
        return (TvRootFragment) getParentFragment();
    }

    /**
     * The landscape button names the shown location.
     */
    public void showLocation(String name) {
        Toast.makeText(getActivity(), name, Toast.LENGTH_LONG).show();
    }
}
