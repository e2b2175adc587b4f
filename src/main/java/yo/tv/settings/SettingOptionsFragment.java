/*
 * Lets the user pick one value for a single aspect, named by the fragment argument, and writes it
 * into the "custom" unit system. onCreateActions reads the key and builds one checkable row per
 * option. onStart marks the current value again, a click records the choice, and onStop saves it
 * only if a click happened since the last start.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.lib.util.Utils;
import app.i18n.LocaleManager;
import shared.core.units.AspectIds;
import support.lib.unit.UnitManager;
import support.lib.unit.UnitSystem;
import support.lib.unit.Units;

import yo.app.R;

/**
 * Picker page for one aspect, named by the SETTING_KEY_ARG argument; "pressureLevel" has its own
 * getter, setter and two fixed options, every other key uses the generic unit map.
 */
public class SettingOptionsFragment extends GuidedStepFragment {
	public static String SETTING_KEY_ARG = "aspectId";
	private String[] options;
	private String settingKey;
	private String selectedOption;
	/**
	 * Set by a click and cleared on each start, so leaving the page without choosing writes
	 * nothing.
	 */
	private boolean pendingSave = false;

	public SettingOptionsFragment() {
	}

	private void saveSelection() {
		if (!pendingSave) return;
		// Edits always go to the "custom" system, which is then applied and made active, so
		// picking one unit moves the user off any preset system.
		UnitSystem aspectSettings = UnitManager.getInstance().findSystem("custom");
		// The pressure level is stored through its own setter, not the generic setUnit.
		if (Utils.equalsNullSafe(this.settingKey, "pressureLevel")) {
			aspectSettings.setPressureLevel(this.selectedOption);
		} else {
			aspectSettings.setUnit(this.settingKey, this.selectedOption);
		}
		aspectSettings.apply();
		UnitManager.getInstance().select("custom");
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String aspectLabelKey = AspectIds.getLabelKey(this.settingKey);
		String title = LocaleManager.translate(aspectLabelKey);
		String breadcrumb = this.getString(R.string.app_name);
		Drawable drawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, drawable);
	}


	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Action ids are indexes into options, assigned in onCreateActions, so the id maps
		// straight back to the option string.
		int index = (int) action.getId();
		this.selectedOption = this.options[index];
		pendingSave = true;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		pendingSave = false;
		UnitSystem current = UnitManager.getInstance().getUnitSystem();
		if (Utils.equalsNullSafe(this.settingKey, "pressureLevel")) {
			this.selectedOption = current.getPressureLevel();
		} else {
			this.selectedOption = current.getUnit(this.settingKey);
		}

		// A stored value that is missing from options gives -1, so the first row is checked
		// instead.
		int index = Arrays.asList(this.options).indexOf(this.selectedOption);
		if (index == -1) {
			index = 0;
		}

		GuidedAction selectedAction = getActions().get(index);
		selectedAction.setChecked(true);
	}



	@Override
	public void onStop() {
		super.onStop();
		saveSelection();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// Requires arguments holding SETTING_KEY_ARG; without setArguments, getArguments() returns
		// null and this line throws.
		this.settingKey = arguments.getString(SETTING_KEY_ARG);

		UnitSystem current = UnitManager.getInstance().getUnitSystem();

		if (Utils.equalsNullSafe(this.settingKey, "pressureLevel")) {
			this.selectedOption = current.getPressureLevel();
			this.options = new String[]{"sea", "location"};
		}
		else {
			this.selectedOption = current.getUnit(this.settingKey);
			// Rows follow the iteration order of the map's key set, and the same array later turns
			// a click id back into a key.
			Map<String, Object> optionMap = Units.getUnits(this.settingKey);
			this.options = new String[optionMap.size()];
			optionMap.keySet().toArray(this.options);
		}

		for (int i = 0; i < this.options.length; i++) {
			String optionKey = this.options[i];
			String optionLabel;
			if (Utils.equalsNullSafe(this.settingKey, "pressureLevel")) {
				// Only "sea" gets the sea-level label; any other key reads as location level.
				optionLabel = "sea".equals(optionKey) ? LocaleManager.translate("Sea level") : LocaleManager.translate("Location level");
			} else {
				optionLabel = Units.getPostfix(optionKey);
			}
			// checkSetId(1) puts all rows in one check set, so they act as a single-choice list.
			GuidedAction button  = new GuidedAction.Builder(this.getActivity())
					.id(i)
					.title(optionLabel)
					.checkSetId(1)
					.build();
			if (Utils.equalsNullSafe(optionKey, this.selectedOption))
			{
				button.setChecked(true);
			}
			actions.add(button);
		}

		super.onCreateActions(actions, savedInstanceState);
	}
}
