/*
 * Lets the user pick the current-weather provider on TV, with each provider's present temperature
 * and an icon beside its row. onCreate loads ProviderSettings and works out day or night for the
 * location. onCreateActions then builds one radio row per provider, each showing a spinner icon.
 * onStart launches a parallel weather load for every provider, and as each load finishes its row
 * is rebuilt from the weather cache. On back, canGoBack may open the forecast dialog and then the
 * location confirmation dialog before saving, and onStop writes any changed choice and cancels
 * loading.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import app.core.util.ListUtil;
import app.i18n.LocaleManager;
import app.astro.events.MoonPhaseCalculator;
import app.event.Event;
import app.event.Listener;
import task.CompositeTask;
import task.Task2;
import task.TaskEvent;
import s.a.i0.time.DateUtils;

import yo.app.R;
import yo.lib.model.database.OptionsDatabase;
import yo.host.ui.weather.CurrentProviderList;
import yo.host.ui.weather.ProviderSettings;
import yo.host.ui.weather.WeatherText;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.CurrentWeatherRecord;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WeatherIcons;

public class CurrentWeatherFragment extends BaseSettingsFragment {
	/**
	 * Loaded in onCreate before super.onCreate, because the leanback base runs onCreateActions
	 * from its own onCreate and the rows need this location.
	 */
	private ProviderSettings providerSettings;
	/**
	 * Set in onCreateActions from the stored current provider id, where a missing id becomes "";
	 * onStop and canGoBack compare it with selectedProviderId to decide whether anything changed.
	 */
	private String originalProviderId;
	/**
	 * Updated by clicks; the default entry's empty id is stored here as null, so it can be passed
	 * straight to setProviderId.
	 */
	private String selectedProviderId;
	/**
	 * Row order matches action ids: the action with id i stands for providerList.get(i).
	 */
	private List<ProviderItem> providerList;
	/**
	 * Index of the checked row, used by the confirmation dialog to name the chosen provider.
	 */
	private int selectedIndex;
	/**
	 * Set when the user accepts the forecast offer, so a confirmed save also clears the location's
	 * own forecast provider.
	 */
	private boolean forecastEnabled;
	/**
	 * Non-null only while loads run; loadProviderWeather skips when it is set, and the finish
	 * listener or onStop resets it.
	 */
	private CompositeTask loadTasks;
	/**
	 * Set in onStop so loads that finish later leave the rows alone.
	 */
	private boolean stopped;
	private boolean isNight;
	private MoonPhaseCalculator sunCalculator;
	private boolean dialogAllowed = true;
	private WeatherIconPicker iconPicker;

	/**
	 * Detaches itself and clears loadTasks once the whole batch has finished, so the next onStart
	 * can start a fresh round.
	 */
	private Listener loadFinishListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			if (loadFinishListener == null) return;
			if (loadTasks == null) return;
			loadTasks.onFinishSignal.remove(loadFinishListener);
			loadTasks = null;
		}
	};

	/**
	 * Runs once per finished provider load: it finds the row whose id matches the request's
	 * provider id, treating a null provider id as the default entry with id "", and redraws that
	 * row from the cache.
	 */
	private Listener weatherLoadedListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			if (stopped) return;
			WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) e).getTask();
			task.onFinishSignal.remove(this);
			final WeatherRequest request = task.getRequest();
			int index = ListUtil.findIndex(providerList, new ListUtil.Condition<ProviderItem>() {

				@Override
				protected boolean condition() {
					if (request.getProviderId() == null) {
						return "".equals(item.id);
					}
					return item.id.equals(request.getProviderId());
				}
			});
			updateProviderItem(index);

		}
	};

	/**
	 * When the location has its own current provider, this opens a dialog that saves and then
	 * calls popSettingsPage, and returns false. Otherwise it saves at once without clearing
	 * location overrides and returns true so the caller can leave.
	 */
	private boolean needsCurrentConfirmation() {
		if (providerSettings.getLocationProviderId("current") != null){
			showCurrentProviderDialog();
			return false;
		}
		saveProviderSelection(false);
		return true;
	}

	/**
	 * For each row it builds a request for this location's current weather, mapping "" to a null
	 * provider that means the default. A row is drawn at once from an already updated cache
	 * record, and a load task is queued either way so its finish refreshes the row again. All
	 * tasks run in parallel under one CompositeTask.
	 */
	private void loadProviderWeather() {
		if (loadTasks != null) {
			return;
		}
		loadTasks = new CompositeTask();
		OptionsDatabase.geti();
		for (int i = 0; i < providerList.size(); i++) {
			ProviderItem provider = providerList.get(i);
			LocationInfo location = providerSettings.getLocationInfo();
			WeatherRequest request = new WeatherRequest(location.getId(), "current");
			request.setProviderId("".equals(provider.id) ? null : provider.id);
			request.clientItem = "tvCurrentProviders";
			WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(request, false);
			if (record != null && record.isUpdated()) {
				updateProviderItem(i);
			}
			Task2 loadTask = new WeatherLoadTask(request);
			loadTask.onFinishSignal.add(weatherLoadedListener);
			loadTasks.add(loadTask, true, "parallel");
		}
		loadTasks.onFinishSignal.add(loadFinishListener);
		loadTasks.start();
	}

	
	/**
	 * True only when dialogs are allowed, the selection is one of the two ids checked below, and
	 * the global forecast provider is not the first of them.
	 */
	private boolean needsForecastOffer() {
		if (!dialogAllowed) return false;
		return (("foreca".equals(this.selectedProviderId) || "foreca-nowcasting".equals(this.selectedProviderId)) && !"foreca".equals(WeatherManager.geti().getProviderId("forecast")));
	}

	/**
	 * Both buttons save and then call popSettingsPage; Yes also drops the location's own provider
	 * overrides.
	 */
	private void showCurrentProviderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String text = LocaleManager.format("Do you want to use \"{0}\" for \"{1}\"?", 
				providerList.get(selectedIndex).name,
				providerSettings.getLocationInfo().getName());
		builder.setMessage(text);
		String yes = LocaleManager.translate("Yes");
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveProviderSelection(true);
				popSettingsPage();
			}
		});
		String no = LocaleManager.translate("No");
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveProviderSelection(false);
				popSettingsPage();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Yes switches the forecast provider and sets forecastEnabled. Both buttons then go on to the
	 * current-provider confirmation, calling popSettingsPage only when that step didn't open its
	 * own dialog.
	 */
	private void showForecastDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String text = LocaleManager.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca"));
		builder.setMessage(text);
		String yes = LocaleManager.translate("Yes");
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				forecastEnabled = true;
				providerSettings.setProviderId("foreca", "forecast");
				if (needsCurrentConfirmation()) {
					popSettingsPage();
				}
			}
		});
		String no = LocaleManager.translate("No");
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (needsCurrentConfirmation()) {
					popSettingsPage();
				}
			}
		});
		// Dismissing without a button neither saves nor pops the page.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialogAllowed = true;
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The return value follows TvSettingsActivity: true keeps the page open while a dialog shows,
	 * and false lets back go ahead. With no change back goes ahead; with a change the forecast
	 * offer comes first, then the confirmation step.
	 */
	@Override
	public boolean canGoBack() {
		boolean hasChanges = (this.originalProviderId != this.selectedProviderId);
		if (hasChanges) {
			if (needsForecastOffer()) {
				showForecastDialog();
				return true;
			}
			if (needsCurrentConfirmation()) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Created lazily and reused for each isNightAt call.
	 */
	public MoonPhaseCalculator getSunCalculator() {
		if (this.sunCalculator == null) {
			this.sunCalculator = new MoonPhaseCalculator();
		}
		return this.sunCalculator;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.providerSettings = new ProviderSettings();
		this.providerSettings.load();
		this.iconPicker = new WeatherIconPicker();
		// Computed once per page, so icons keep the day or night look the page opened with.
		this.isNight = isNightAt(DateUtils.now(), this.providerSettings.getLocationInfo());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.stopped = false;
		loadProviderWeather();
	}

	@Override
	public void onStop() {
		// The choice is saved before loads are cancelled, and apply makes it take effect.
		if (this.originalProviderId != this.selectedProviderId) {
			this.providerSettings.setProviderId(this.selectedProviderId, "current");
			this.providerSettings.apply();
		}
		if (this.loadTasks != null) {
			this.loadTasks.cancel();
			this.loadTasks = null;
		}
		this.stopped = true;
		super.onStop();
	}

	/**
	 * With confirmation, the location's own current override is removed, and the forecast override
	 * too if the forecast offer was accepted; the chosen id is then stored as the current
	 * provider.
	 */
	private void saveProviderSelection(boolean isCurrentConfirmed) {
		String provider = this.selectedProviderId;
		if (isCurrentConfirmed) {
			this.providerSettings.clearLocationProviderId("current");
			if (this.forecastEnabled) {
				this.providerSettings.clearLocationProviderId("forecast");
			}
		}
		this.providerSettings.setProviderId(provider, "current");
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Action ids are list indexes set in onCreateActions.
		int index = (int) action.getId();
		String id = this.providerList.get(index).id;
		this.selectedProviderId = "".equals(id) ? null : id;
		this.selectedIndex = index;
		super.onGuidedActionClicked(action);
	}
	
	/**
	 * Rebuilds the row at index as a new GuidedAction and swaps it into a copy of the action list,
	 * since setActions takes a whole list. Without a loaded cache record the icon is a transparent
	 * rectangle and the description is empty. Otherwise the label gets the short temperature and
	 * the description the long one.
	 */
	private void updateProviderItem(int index) {
		ProviderItem provider = this.providerList.get(index);
		GuidedAction action = getActions().get(index);
		String desc = "";
		WeatherText.Label weatherLabel = new WeatherText.Label();
		final int iconId = WeatherIcons.getIconBaseId(null);
		int weatherIconId = -1;
		final WeatherCache cache = WeatherManager.geti().getCache();
		final LocationInfo info = providerSettings.getLocationInfo();
		final WeatherRequest request = new WeatherRequest(info.getId(), "current");
		request.setProviderId("".equals(provider.id) ? null : provider.id);
		final WeatherCacheRecord record = cache.getRecord(request, false);
		if (record == null || !record.isWeatherLoaded) {
			weatherIconId = R.drawable.transparent_rect;
		}
		else {
			CurrentWeatherRecord lowRecord = ((CurrentWeatherRecord) record);
			MomentWeather weather = (MomentWeather) lowRecord.weather;
			weatherLabel.text = WeatherUtil.formatTemperature(weather, false);
			// The picker returns an offset from the icon set's base id, chosen from the weather
			// and isNight.
			weatherIconId = iconId + this.iconPicker.pickForDayTime(weather, this.isNight);
			desc = WeatherUtil.formatTemperature(weather, true);
		}
		List<GuidedAction> actions = new ArrayList<GuidedAction>(getActions());
		GuidedAction.BuilderBase<GuidedAction.Builder> builder = new GuidedAction.Builder(getActivity());
		// Step-by-step form of id(index).title(...).checkSetId(1).description(desc).build();
		// checkSetId 1 keeps the row in the page's single radio group.
		GuidedAction.BuilderBase<GuidedAction.Builder> pendingBuilder = builder;
		builder = pendingBuilder.id((long) index);
		pendingBuilder = (GuidedAction.Builder) builder;
		builder = pendingBuilder.title(action.getTitle());
		pendingBuilder = (GuidedAction.Builder) builder;
		builder = pendingBuilder.checkSetId(1);
		pendingBuilder = (GuidedAction.Builder) builder;
		builder = pendingBuilder.description(desc);
		GuidedAction desktopSettingsAction = ((GuidedAction.Builder) builder).build();
		if (weatherIconId > 0) {
			// mutate keeps the tint and alpha below from changing other users of the same
			// drawable.
			Drawable icon = ContextCompat.getDrawable(getActivity(), weatherIconId).mutate();
			// -1 is opaque white as an ARGB int, so the icon is tinted white; an alpha of 204 out
			// of 255 is 80% opacity.
			icon.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
			icon.setAlpha(204);
			desktopSettingsAction.setIcon(icon);
		}
		// Restores the check mark, since the rebuilt action starts unchecked.
		if (provider.id.equals(this.selectedProviderId)) {
			desktopSettingsAction.setChecked(true);
		}
		actions.set(index, desktopSettingsAction);
		setActions(actions);

	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Current weather");
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

		// The list is built around the resolved default provider id.
		String defaultProviderId = WeatherManager.geti().resolveDefaultProviderId("current");
		List<ProviderItem> providerList = CurrentProviderList.build(defaultProviderId);
		GuidedAction.BuilderBase<GuidedAction.Builder> builder;
		GuidedAction.BuilderBase<GuidedAction.Builder> pendingBuilder;
		GuidedAction action;

		String providerId = WeatherManager.geti().getProviderId("current");
		
		// The default entry has id "", so a missing stored id maps to it.
		if (providerId == null) providerId = "";
		
		for (int i = 0; i < providerList.size(); i++) {
			ProviderItem provider = providerList.get(i);
			// For example, name "X" with description "Y" gives the title "X ( Y )".
			String desc = ((provider.description == null) ? "" : new StringBuilder(" ( ").append(provider.description.toString()).append(" )").toString());

			String title = provider.name + desc;
			builder = new GuidedAction.Builder(getActivity());
			pendingBuilder = builder;
			builder = pendingBuilder.id((long) i);
			pendingBuilder = (GuidedAction.Builder) builder;
			builder = pendingBuilder.title(title);
			pendingBuilder = (GuidedAction.Builder) builder;
			builder = pendingBuilder.checkSetId(1);
			pendingBuilder = (GuidedAction.Builder) builder;
			builder = pendingBuilder.description("");
			action = ((GuidedAction.Builder) builder).build();
			// Only the row whose id equals the stored id is checked and sets the original and
			// selected state; if none match, both ids stay null.
			if (provider.id.equals(providerId)) {
				this.originalProviderId = providerId;
				this.selectedProviderId = providerId;
				this.selectedIndex = i;
				action.setChecked(true);
			}
			// Spinner icon until updateProviderItem replaces the row.
			Drawable loadingDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable);
			action.setIcon(loadingDrawable);
			actions.add(action);
		}
		this.providerList = providerList;
		super.onCreateActions(actions, savedInstanceState);
	}

	/**
	 * Night means the sun's elevation at the location is below zero, for example -5 degrees after
	 * sunset.
	 */
	public boolean isNightAt(long moment, LocationInfo info) {
		MoonPhaseCalculator sunCalculator = getSunCalculator();
		sunCalculator.setTime(moment);
		boolean isNight = sunCalculator.sunHorizontalPosition(info.getEarthPosition()).elevation < 0;
		return isNight;
	}

}
