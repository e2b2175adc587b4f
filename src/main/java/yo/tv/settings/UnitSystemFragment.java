/*
 * Shows a single-choice list of five preset unit systems and makes the picked one active in
 * UnitManager. onCreateActions and onStart both mark the row for the current system. A click
 * selects the chosen system at once, and onStop selects selectedUnit once more.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.Utils;
import app.i18n.LocaleManager;
import support.lib.unit.UnitManager;
import support.lib.unit.UnitSystem;

import yo.app.R;

/**
 * Picker for the whole unit system; a click commits the chosen system, and leaving the page again.
 */
@SuppressLint("NewApi")
public class UnitSystemFragment extends GuidedStepFragment {
	/**
	 * Row ids are indexes into this array, so its order fixes both the row order and the mapping
	 * from id to system.
	 */
	private static final String[] UNIT_SYSTEMS =
			{"us", "metric", "uk", "finland", "russia"};
	private String selectedUnit;

	public UnitSystemFragment() {
	}

	private void saveUnitSystem() {
		UnitManager.getInstance().select(selectedUnit);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int) action.getId();
		selectedUnit = UNIT_SYSTEMS[index];
		saveUnitSystem();
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		UnitSystem current = UnitManager.getInstance().getUnitSystem();
		String unitSystem = current.id;

		// A current system outside the list, such as "custom", gives -1, so the first row is
		// checked. selectedUnit still keeps the real id, so stopping without a click selects the
		// current system again rather than the first row.
		int index = Arrays.asList(UNIT_SYSTEMS).indexOf(unitSystem);
		if (index == -1) {
			index = 0;
		}

		GuidedAction selectedAction = getActions().get(index);
		selectedAction.setChecked(true);
		selectedUnit = unitSystem;
	}

	@Override
	public void onStop() {
		super.onStop();

		saveUnitSystem();
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = LocaleManager.translate("Unit system:");
		// Drop the trailing colon of the label
		int colonIndex = title.lastIndexOf(":");
		if (colonIndex != -1) {
			title = title.substring(0, colonIndex);
		}

		String breadcrumb = null;
		title.trim();
		Drawable drawable = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_volume_up_white_48dp);
		return new GuidanceStylist.Guidance(LocaleManager.translate(title), null, breadcrumb, drawable);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		UnitManager aspectRegistry = UnitManager.getInstance();
		UnitSystem current = aspectRegistry.getUnitSystem();
		selectedUnit = current.id;

		int length = UNIT_SYSTEMS.length;
		for (int i = 0; i < length; i++) {
			String unit = UNIT_SYSTEMS[i];
			// findSystem(unit) is used only to read each system's display name for the row title.
			String unitName = aspectRegistry.findSystem(unit).getName();
			unitName = LocaleManager.translate(unitName);

			GuidedAction button  = new GuidedAction.Builder(this.getActivity())
					.id(i)
					.title(unitName)
					.checkSetId(1)
					.build();
			// Rows are checked by comparing ids, so when the current system is not one of the
			// five, none is checked here and onStart falls back to the first row.
			if (Utils.equalsNullSafe(unit, selectedUnit))
			{
				button.setChecked(true);
			}
			actions.add(button);
		}

		super.onCreateActions(actions, savedInstanceState);
	}
}
