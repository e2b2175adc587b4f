/*
 * Settings page with two rows, current weather and forecast, each opening its own provider page
 * and showing the provider WeatherManager currently resolves as its description. onStart fills in
 * the descriptions, and the onProviderChange event refreshes them. The page listens to that event
 * only between onStart and onStop.
 */
package yo.tv.settings;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.util.Utils;
import app.i18n.LocaleManager;
import app.event.Event;
import app.event.Listener;

import yo.app.R;
import yo.lib.model.weather.WeatherManager;

public class WeatherProviderFragment extends GuidedStepFragment{

    /**
     * Kept in a field so the same instance can be removed in onStop, since a new lambda would not
     * match the one that was added.
     */
    private Listener<Event> providerListener = event -> {
		refreshProviderSubtitles();
	};

	private void openCurrentWeather() {
		FragmentManager fm = this.getFragmentManager();
		CurrentWeatherFragment fragment = new CurrentWeatherFragment();
		GuidedStepFragment.add(fm, fragment);
	}

	private void openForecast() {
		FragmentManager fm = getFragmentManager();
		ForecastFragment fragment = new ForecastFragment();
		GuidedStepFragment.add(fm, fragment);
	}

	private void refreshProviderSubtitles() {
		List<GuidedAction> actions = getActions();
		// Rows are found by id, not by position, so rows with other ids are left alone and the row
		// order can change freely.
		for (int i = 0; i < actions.size(); ++i) {
			GuidedAction action = actions.get(i);
			if (action.getId() == 1) {
				String providerId = WeatherManager.geti().resolveProviderId("current");
				action.setDescription(getProviderLabel(providerId));
			}
			else if (action.getId() == 2) {
				String providerId = WeatherManager.geti().resolveProviderId("forecast");
				action.setDescription(getProviderLabel(providerId));
			}
		}
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Weather");
		String breadcrumb = this.getString(R.string.app_name);
		Drawable drawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp);
		GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, breadcrumb, drawable);
		return guidance;
	}

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
	    int actionId = (int) action.getId();

	    // Ids 1 and 2 push a page and skip super; any other id goes to the default handling.
	    switch(actionId){
            case 1:
	            openCurrentWeather();
                break;
            case 2:
	            openForecast();
                break;
            default:
                super.onGuidedActionClicked(action);
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// Filled before subscribing, so the rows are correct even if no provider change fires
		// while the page is shown.
		refreshProviderSubtitles();
		WeatherManager weatherManager = WeatherManager.geti();
		weatherManager.onProviderChange.add(providerListener);
	}

	@Override
	public void onStop() {
		WeatherManager weatherManager = WeatherManager.geti();
		// Pairs with the add in onStart, so repeated start and stop cycles do not stack listeners.
		weatherManager.onProviderChange.remove(providerListener);
		super.onStop();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
	{
		// The description starts empty; onStart fills in the provider name.
		GuidedAction.Builder builder = new GuidedAction.Builder(getActivity())
				.id(1L)
				.title(LocaleManager.translate("Current weather"))
				.description("");

		GuidedAction action = builder.build();
		actions.add(action);

		builder = new GuidedAction.Builder(getActivity())
				.id(2L)
				.title(LocaleManager.translate("Weather forecast"))
				.description("");

		actions.add(builder.build());

		super.onCreateActions(actions, savedInstanceState);
	}

	/**
	 * A null id shows the translated "Default"; any other id shows the name WeatherManager gives
	 * for it.
	 */
	public static String getProviderLabel(String providerId) {
		if (!Utils.equalsNullSafe(providerId, null)) {
			return WeatherManager.getProviderName(providerId);
		}

		return LocaleManager.translate("Default");
	}
}
