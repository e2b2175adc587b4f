/*
 * Hosts the TV weather page in the tv_content container and forwards visibility, back presses,
 * refresh and intents to it. The settings and the location search open as separate activities. The
 * search's result goes to the weather page as a home search result, and then the page is shown.
 * Each forwarding call checks that the child exists.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.activity.MainFragment;
import yo.activity.YoFragment;
import yo.app.R;
import yo.tv.settings.TvSettingsActivity;

/**
 * The main screen on a TV: the weather page (TvFragment), from which the settings and the location
 * selection open.
 */
public class TvRootFragment extends YoFragment {
    private static final int REQUEST_LOCATION = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tv_root_fragment, container, false);
        // After recreation the child manager restores the page, so a new one is added only when
        // none exists.
        if (getChildFragmentManager().findFragmentById(R.id.tv_content) == null) {
            // commitNow makes the page findable at once, so getWeatherFragment works right after
            // onCreateView.
            getChildFragmentManager().beginTransaction().add(R.id.tv_content, new TvFragment()).commitNow();
        }
        return rootView;
    }

    public TvFragment getWeatherFragment() {
        return (TvFragment) getChildFragmentManager().findFragmentById(R.id.tv_content);
    }

    public void showWeather() {
        TvFragment fragment = getWeatherFragment();
        // The page is shown only if it was hidden; a missing or already visible page is left as it
        // is.
        if (fragment != null && fragment.isHidden()) {
            getChildFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    public void showSettings() {
        startActivity(new Intent(getActivity(), TvSettingsActivity.class));
    }

    /**
     * The location search picks the home location.
     */
    public void showLocationSelection() {
        Intent intent = MainFragment.createLocationSearchIntent(getActivity(), null, false);
        // When no search intent is available, nothing opens.
        if (intent != null) {
            startActivityForResult(intent, REQUEST_LOCATION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result's data is handed on for this request code, which may include a cancelled
        // search's data.
        if (requestCode == REQUEST_LOCATION && getWeatherFragment() != null) {
            getWeatherFragment().applyHomeSearchResult(data);
            showWeather();
        }
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        // Forwarding is skipped while the page doesn't exist yet.
        if (getWeatherFragment() != null) getWeatherFragment().onVisibilityChange(isVisible);
    }

    @Override
    public boolean handleBackPressed() {
        return getWeatherFragment() != null && getWeatherFragment().handleBackPressed();
    }

    @Override
    public void refresh() {
        if (getWeatherFragment() != null) getWeatherFragment().refresh();
    }

    @Override
    public void handleIntent(Intent intent) {
        if (getWeatherFragment() != null) getWeatherFragment().handleIntent(intent);
    }
}
