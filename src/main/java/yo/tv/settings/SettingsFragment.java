/*
 * Root TV settings menu with rows for Daydream, Units, Weather and Sound, each showing its present
 * value as the description. onCreateActions builds the rows and keeps references to them. A click
 * is routed by action id either to a sub-page pushed with GuidedStepFragment.add or to the system
 * daydream screen. onStart rewrites the descriptions so values changed on a sub-page show when the
 * user returns.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import common.units.UnitsText;
import support.core.Logger;
import app.i18n.LocaleManager;
import shared.core.platform.intent.IntentTracker;
import support.core.DebugFlags;

import yo.app.R;
import yo.host.model.HostModel;
import yo.host.model.StoreInfo;
import yo.host.settings.SoundSettings;
import yo.lib.model.weather.WeatherManager;
import rs.lib.util.Utils;

@SuppressLint("NewApi")
public class SettingsFragment extends GuidedStepFragment {
	/**
	 * Rows are kept so onStart can update their descriptions.
	 */
	private GuidedAction unitsAction;
	private GuidedAction weatherAction;
	private GuidedAction daydreamAction;
	private GuidedAction soundAction;

	/**
	 * Volume is a 0 to 1 fraction, so 0.35 gives "35%"; the cast truncates, so 0.999 gives "99%".
	 */
	private String getVolumeText() {
		float originalVolume = SoundSettings.getVolume();
		return (int) (100f * originalVolume) + "%";
	}

	/**
	 * Shows the resolved current and forecast providers as "current / forecast".
	 */
	private String getWeatherText() {
		String currentProviderId = WeatherManager.geti().resolveProviderId("current");
		String forecastProviderId = WeatherManager.geti().resolveProviderId("forecast");
		return WeatherProviderFragment.getProviderLabel(currentProviderId) + " / " + WeatherProviderFragment.getProviderLabel(forecastProviderId);
	}

	private String getUnitsText() {
		return UnitsText.getSummary();
	}

	private void openDaydreamSettings() {
		// Launches the system TV settings daydream screen explicitly by package and class name.
		Intent intent = new Intent(Intent.ACTION_MAIN); 
		intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
		try {
			getActivity().startActivity(intent);
			IntentTracker.track(getActivity(), intent);
		}
		catch (ActivityNotFoundException e) {
			Logger.logSevere("TV Daydream activity not found");
			Toast.makeText(getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			Logger.logSevere("TV Daydream activity crashed: " + e + ", trace...\n" + Logger.formatStackTrace(e));
			GuidedStepFragment.add(getFragmentManager(), new DaydreamFragment());
		}
	}
	
	/**
	 * Only logs the call.
	 */
	private void showLocations() {
		Logger.logInfo("onLocations()");
	}

	private void openSoundSettings() {
		SoundFragment fragment = new SoundFragment();
		GuidedStepFragment.add(getFragmentManager(), fragment);
	}

	private void openUnitsSettings() {
		UnitsFragment fragment = new UnitsFragment();
		GuidedStepFragment.add(getFragmentManager(), fragment);
	}

	private void openWeatherSettings() {
		WeatherProviderFragment fragment = new WeatherProviderFragment();
		GuidedStepFragment.add(getFragmentManager(), fragment);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Options");
		// When translate returns the key unchanged, "Settings" is shown in its place.
		if (title.equals("Options")) title = "Settings";
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Ids match those set in onCreateActions: 1 daydream, 2 units, 3 sound, 5 weather; any id
		// without a case does nothing here.
		int id = (int) action.getId();
		switch (id) {
		case 1: {
			openDaydreamSettings();
			break;
		}
		case 4: {
			showLocations();
			break;
		}
		case 2: {
			openUnitsSettings();
			break;
		}
		case 5: {
			openWeatherSettings();
			break;
		}
		case 3: {
			openSoundSettings();
			break;
		}
		}

		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		// unitsAction is always built by onCreateActions, which the base onCreate runs before
		// onStart, so only the other rows are null-checked.
		unitsAction.setDescription(getUnitsText());
		if (this.weatherAction != null) {
			this.weatherAction.setDescription(getWeatherText());
		}
		if (this.soundAction != null) {
			this.soundAction.setDescription(getVolumeText());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The Daydream row is left out for the one store type, and also when analytics is on and
        // the device maker matches the name below.
        if (StoreInfo.storeType != HostModel.StoreType.AMAZON
                && (!DebugFlags.analyticsEnabled || !Utils.equalsNullSafe((Object) Build.MANUFACTURER, (Object) "Amazon"))) {
            // Step-by-step form of id(1).title(...).description(...).build(); these rows set no
            // check set id, unlike the radio rows of the sub-pages.
            GuidedAction.BuilderBase<GuidedAction.Builder> builder = new GuidedAction.Builder(getActivity());
            GuidedAction.BuilderBase<GuidedAction.Builder> pender = builder;
            builder = pender.id(1L);
            pender = builder;
            builder = pender.title(LocaleManager.translate("Daydream"));
            pender = builder;
            builder = pender.description(LocaleManager.translate("Set As Daydream"));
            this.daydreamAction = ((GuidedAction.Builder) builder).build();
            actions.add(this.daydreamAction);
        }

		String unitsValue = getUnitsText();
		GuidedAction.BuilderBase<GuidedAction.Builder> builder = new GuidedAction.Builder(getActivity());
		GuidedAction.BuilderBase<GuidedAction.Builder> pender = builder;
		builder = pender.id(2L);
		pender = builder;
		builder = pender.title(LocaleManager.translate("Units"));
		pender = builder;
		builder = pender.description(unitsValue);
		this.unitsAction = ((GuidedAction.Builder) builder).build();
		actions.add(unitsAction);

		// Weather's id 5 sits above Sound's id 3 on screen, because row order comes from
		// insertion, not from ids.
		String weatherValue = getWeatherText();
		builder = new GuidedAction.Builder(getActivity());
		pender = builder;
		builder = pender.id(5L);
		pender = builder;
		builder = pender.title(LocaleManager.translate("Weather"));
		pender = builder;
		builder = pender.description(weatherValue);
		this.weatherAction = ((GuidedAction.Builder) builder).build();
		actions.add(weatherAction);

		String volumeValue = getVolumeText();
		builder = new GuidedAction.Builder(getActivity());
		pender = builder;
		builder = pender.id(3L);
		pender = builder;
		builder = pender.title(LocaleManager.translate("Sound"));
		pender = builder;
		builder = pender.description(volumeValue);
		this.soundAction = ((GuidedAction.Builder) builder).build();
		actions.add(soundAction);

		super.onCreateActions(actions, savedInstanceState);
	}
}
