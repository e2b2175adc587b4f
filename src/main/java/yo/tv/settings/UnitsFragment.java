/*
 * Top settings page for units: one row opens the unit system picker, and one row per aspect opens
 * SettingOptionsFragment for that aspect. Each row shows its current value as its description.
 * onCreateActions builds the rows, and onStart refreshes the descriptions from the active unit
 * system when a child page returns. onStop applies the "custom" system and invalidates the
 * writable Options.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.util.Utils;
import app.i18n.LocaleManager;
import shared.core.units.AspectIds;
import support.lib.unit.UnitManager;
import support.lib.unit.UnitSystem;
import support.lib.unit.Units;

import ui.text.UnitsText;

import yo.app.R;
import yo.lib.model.repository.Options;

/**
 * Units settings page: the unit system entry followed by one entry per aspect.
 */
@SuppressLint("NewApi")
public class UnitsFragment extends GuidedStepFragment {
	private GuidedAction systemAction;
	/**
	 * Action ids for the aspect rows, taken by position. ASPECT_IDS must not be longer than this
	 * array, and id 1 is kept for the unit system row.
	 */
	private static final int[] UNIT_IDS = { 2, 3, 4, 5, 6, 7, };

	public UnitsFragment() {
	}

	/**
	 * Runs on every stop, whether or not anything changed.
	 */
	private void applyUnitChanges() {
		UnitSystem aspectSettings = UnitManager.getInstance().findSystem("custom");
		aspectSettings.apply();

		Options options = Options.getWrite();
		options.invalidate();
	}

	private String getUnitSystemName() {
		return UnitsText.getSummary();
	}

	private void openSettingPage(String key) {
		FragmentManager fm = this.getFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString(SettingOptionsFragment.SETTING_KEY_ARG, key);

		SettingOptionsFragment fragment = new SettingOptionsFragment();
		fragment.setArguments(bundle);

		GuidedStepFragment.add(fm, fragment);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int actionId = (int) action.getId();
		// The switch maps ids to aspect keys on its own, so its order must match ASPECT_IDS for a
		// row to open the aspect it displays; for example, the fourth aspect row has id 5 and
		// opens pressureLevel.
		switch (actionId) {
		case 1:
			FragmentManager fm = this.getFragmentManager();
			UnitSystemFragment fragment = new UnitSystemFragment();
			GuidedStepFragment.add(fm, fragment);
			break;
		case 2:
			openSettingPage("temperature");
			break;
		case 3:
			openSettingPage("wind_speed");
			break;
		case 4:
			openSettingPage("pressure");
			break;
		case 5:
			openSettingPage("pressureLevel");
			break;
		case 6:
			openSettingPage("distance");
			break;
		case 7:
			openSettingPage("rain_rate");
			break;
		}

		super.onGuidedActionClicked(action);
	}

	/**
	 * Changes only descriptions and relies on the row layout built in onCreateActions, so
	 * ASPECT_IDS index i must line up with action i+1.
	 */
	private void updateValueLabels(UnitSystem current) {
		List<GuidedAction> actions = getActions();
		for (int i = 0; i < AspectIds.ASPECT_IDS.length; i++) {
			String aspectId = AspectIds.ASPECT_IDS[i];

			String value;
			// A pressure level other than "sea", null included, shows as location level; every
			// other aspect shows its unit's postfix, translated.
			if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
				String pressureLevel = current.getPressureLevel();
				if (Utils.equalsNullSafe(pressureLevel, "sea")) {
					value = LocaleManager.translate("Sea level");
				} else {
					value = LocaleManager.translate("Location level");
				}
			} else {
				value = current.getUnit(aspectId);
				value = Units.getPostfix(value);
				value = LocaleManager.translate(value);
			}

			// The first action is the unit system entry
			GuidedAction action = actions.get(i + 1);
			action.setDescription(value);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reading the values again here, not just at creation, keeps the descriptions current when
		// the user returns from a picker page.
		String systemName = getUnitSystemName();
		this.systemAction.setDescription(systemName);
		updateValueLabels(UnitManager.getInstance().getUnitSystem());
	}

	@Override
	public void onStop() {
		super.onStop();
		applyUnitChanges();
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Units");
		String breadcrumb = this.getString(R.string.app_name);
		Drawable drawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, drawable);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The same colon-stripped "Unit system:" label that the picker page uses as its title.
		String title = LocaleManager.translate("Unit system:");
		int colonIndex = title.lastIndexOf(":");
		if (colonIndex != -1) {
			title = title.substring(0, colonIndex);
		}

		title.trim();

		String systemName = getUnitSystemName();
		// Kept in a field so onStart can update its description without searching the list.
		this.systemAction = new GuidedAction.Builder(this.getActivity()).id(1L).title(LocaleManager.translate(title)).description(systemName)
				.build();
		actions.add(this.systemAction);

		UnitSystem current = UnitManager.getInstance().getUnitSystem();
		for (int i = 0; i < AspectIds.ASPECT_IDS.length; i++) {
			// unitId is read by position, so aspect i gets id i+2: the first aspect row has id 2,
			// and the last of six has id 7.
			int unitId = UNIT_IDS[i];
			String labelKey = AspectIds.LABEL_KEYS[i];
			String aspectId = AspectIds.ASPECT_IDS[i];

			String value;
			if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
				String pressureLevel = current.getPressureLevel();
				if (Utils.equalsNullSafe(pressureLevel, "sea")) {
					value = LocaleManager.translate("Sea level");
				} else {
					value = LocaleManager.translate("Location level");
				}
			} else {
				value = current.getUnit(aspectId);
				value = Units.getPostfix(value);
				value = LocaleManager.translate(value);
			}

			GuidedAction.Builder builder  = new GuidedAction.Builder(this.getActivity())
					.id(unitId)
					.title(LocaleManager.translate(labelKey))
					.description(value);
			GuidedAction button = builder.build();
			actions.add(button);
		}
		super.onCreateActions(actions, savedInstanceState);
	}
}
