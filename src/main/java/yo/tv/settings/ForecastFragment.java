/*
 * Lets the user pick the forecast provider from one radio group of rows. onCreate loads
 * ProviderSettings first, because the base class's onCreate runs onCreateActions, which needs the
 * location to build the list. Clicks only record the chosen id. onStop stores it under "forecast"
 * and applies it when it differs from the id the page opened with.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.i18n.LocaleManager;

import yo.app.R;
import yo.host.ui.weather.ForecastProviderList;
import yo.host.ui.weather.ProviderSettings;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.weather.WeatherManager;

public class ForecastFragment extends BaseSettingsFragment {
	private ProviderSettings providerSettings;
	private String initialProviderId;
	private String selectedProviderId;
	private List<ProviderItem> providerList;

	/**
	 * Always false, so TvSettingsActivity handles back as usual without any dialog.
	 */
	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Weather forecast");
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Action ids are list indexes; the default entry's "" becomes null.
		int index = (int) action.getId();
		this.selectedProviderId = this.providerList.get(index).id;
		if ("".equals(this.selectedProviderId)) {
			this.selectedProviderId = null;
		}
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.providerSettings = new ProviderSettings();
		this.providerSettings.load();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		if (this.initialProviderId != this.selectedProviderId) {
			this.providerSettings.setProviderId(this.selectedProviderId, "forecast");
			this.providerSettings.apply();
		}
		super.onStop();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		String defaultProviderId = WeatherManager.geti().resolveDefaultProviderId("forecast");
		// The list depends on the default provider id and on whether the location is in the USA.
		List<ProviderItem> providerList = ForecastProviderList.build(defaultProviderId, this.providerSettings.getLocationInfo().isUsa());
		GuidedAction.BuilderBase<GuidedAction.Builder> builder;
		GuidedAction.BuilderBase<GuidedAction.Builder> pendingBuilder;
		GuidedAction action;

		String providerId = WeatherManager.geti().getProviderId("forecast");
		// A missing stored id selects the default entry, whose id is "".
		if(providerId == null) providerId = "";
		
		for (int i = 0; i < providerList.size(); i++) {
			ProviderItem provider = providerList.get(i);
			String desc = ((provider.description == null) ? "" : provider.description.toString());

			builder = new GuidedAction.Builder(getActivity());
			pendingBuilder = builder;
			builder = pendingBuilder.id((long) i);
			pendingBuilder = (GuidedAction.Builder) builder;
			builder = pendingBuilder.title(provider.name);
			pendingBuilder = (GuidedAction.Builder) builder;
			builder = pendingBuilder.checkSetId(1);
			pendingBuilder = (GuidedAction.Builder) builder;
			// The description is shown as its own line, while the current-weather page appends it
			// to the title.
			builder = pendingBuilder.description(desc);
			action = ((GuidedAction.Builder) builder).build();
			// Only a matching row sets the initial and selected ids; with no match both stay null.
			if (provider.id.equals(providerId)) {
				this.initialProviderId = providerId;
				this.selectedProviderId = providerId;
				action.setChecked(true);
			}
			actions.add(action);
		}
		this.providerList = providerList;
		super.onCreateActions(actions, savedInstanceState);
	}
}
