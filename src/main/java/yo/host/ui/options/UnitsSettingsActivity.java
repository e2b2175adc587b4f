package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.util.Utils;

import app.core.unit.UnitAspect;
import app.core.unit.UnitManager;
import app.core.unit.UnitNames;
import app.core.unit.UnitRegistry;
import app.core.unit.UnitSystem;

import app.i18n.LocaleManager;

import lib.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;

public class UnitsSettingsActivity extends BaseActivity {
  /**
   * Order sets the dialog list order; the index from the dialog maps back into this array.
   */
  private static final String[] UNIT_IDS = new String[] {
          "us",
          "metric",
          "uk",
          "finland",
          "russia"
  };

  private static String[] getUnitNames() {
    String[] unitIds = UNIT_IDS;
    String[] result = new String[unitIds.length];
    for (int i = 0, n = unitIds.length; i < n; i++) {
      String id = UNIT_IDS[i];
      result[i] = LocaleManager.translate(UnitManager.getInstance().getSystem(id).getName());
    }
    return result;
  }

  public UnitsSettingsActivity() {
    super(Host.getInstance().hostCallback, android.R.id.content);
  }

  @Override
  protected void doCreate(Bundle savedInstanceState) {
    setTitle(LocaleManager.translate("Units"));
  }

  @Override
  protected Fragment createFragment(Bundle bundle) {
    return new UnitsFragment();
  }

  public static class UnitsFragment extends BasePreferenceFragment {

    // selectedSystem is one of the values of UNIT_IDS or 'custom'.
    private String selectedSystem;

    private void selectUnitSystem(String id) {
      this.selectedSystem = id;
      UnitSystem system = UnitManager.getInstance().getSystem(id);
      applyUnitSettings(system);
    }

    private void populateAspectPreferences() {
      // Create and init preferences for each unit aspect
      PreferenceCategory aspectsCategory = (PreferenceCategory)findPreference("aspects");
      aspectsCategory.b(LocaleManager.translate("Units"));

      for (int i = 0; i < UnitAspect.IDS.length; i++) {
        String aspectId = UnitAspect.IDS[i];
        ListPreference lp = (ListPreference)aspectsCategory.c(aspectId);
        // The pressure-level aspect is a sea/location choice, not a unit list, so it is set up
        // separately.
        if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
          setupPressurePreference(lp);
          continue;
        }

        Map<String, Object> units = UnitRegistry.getInstance().getUnits(aspectId);
        int size = units.size();
        String[] unitIds = new String[size];
        // The ids and names share one key order, so entry j matches value j.
        units.keySet().toArray(unitIds);
        String[] unitNames = new String[units.size()];
        for (int j = 0; j < size; j++) {
          unitNames[j] = UnitNames.getName(unitIds[j]);
        }

        lp.a(unitNames);
        lp.b(unitIds);
        lp.setOnPreferenceChangeListener(this);
        lp.b(LocaleManager.translate(UnitAspect.NAMES[i]));
      }
    }

    private void saveUnitSelection() {
      // Runs on pause: the chosen system and the custom system's values are both saved.
      UnitManager.getInstance().selectSystem(selectedSystem);

      UnitSystem custom  = UnitManager.getInstance().getSystem("custom");
      custom.save();
    }

    private void showUnitSystemDialog() {
      final String[] unitNames = getUnitNames();
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setItems(unitNames, (dialog, which) -> selectUnitSystem(UNIT_IDS[which]));
      AlertDialog dialog = builder.create();
      dialog.show();
    }

    private void saveCustomUnits() {
      // Save custom unit settings to repository
      UnitSystem custom = UnitManager.getInstance().getSystem("custom");
      for (int i = 0, n = UnitAspect.IDS.length; i < n; i++) {
        String aspectId = UnitAspect.IDS[i];
        if (Utils.equalsNullSafe("pressureLevel", aspectId)) continue;
        ListPreference lp = (ListPreference)findPreference(aspectId);
        String unitId = lp.R();
        custom.setUnit(aspectId, unitId);
      }
      String level = ((ListPreference)findPreference("pressure_level")).R();
      custom.setPressureLevel(level);
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // An old boolean stored under "temperature" would break the list preference for that key, so
      // it is removed before inflating.
      if (prefs.getAll().get("temperature") instanceof Boolean) {
        // A boolean stored under this key is removed
        prefs.edit().remove("temperature").apply();
      }
      addPreferencesFromResource(R.xml.units_settings);

      // Init unit system preference
      Preference p = findPreference("unit_system");
      String title = LocaleManager.translate("Unit system:");
      // The trailing colon is cut, e.g. "Unit system:" becomes "Unit system". The trim result is
      // discarded, so spaces stay.
      int i = title.lastIndexOf(":");
      if (i != -1) {
        title = title.substring(0, i);
      }
      title.trim();
      p.b(title);
      UnitSystem system = UnitManager.getInstance().getSelectedSystem();
      selectedSystem = system.getId();
      p.a(LocaleManager.translate(system.getName()));
      p.setOnPreferenceClickListener((preference) -> {
          showUnitSystemDialog();
          // Returns false, so the default click handling still runs after the dialog opens.
          return false;
      });

      populateAspectPreferences();
    }

    @Override
    public void onPause() {
      // Saved before super.onPause so the selection is written while the fragment is still
      // attached.
      saveUnitSelection();
      super.onPause();
    }

    @Override
    public void onStart() {
      super.onStart();
      applyUnitSettings(UnitManager.getInstance().getSelectedSystem());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      String key = preference.i();
      UnitSystem custom = UnitManager.getInstance().getSystem("custom");

      // The first edit copies every current list value into "custom", so the aspects not edited
      // keep what is shown.
      if (!Utils.equalsNullSafe(this.selectedSystem, "custom")) {
        saveCustomUnits();
        findPreference("unit_system").a(LocaleManager.translate(custom.getName()));
      }
      selectedSystem = "custom";

      ListPreference lp = (ListPreference)preference;
      // indexOf yields -1 for an unknown value, and the array lookup then throws.
      int index = ArrayUtils.indexOf(lp.Q(), newValue);
      preference.a(lp.O()[index]);

      if ("pressure_level".equals(key)) {
        custom.setPressureLevel((String)newValue);
      } else {
        custom.setUnit(key, (String)newValue);
      }
      return true;
    }

    private void applyUnitSettings(UnitSystem system) {
      for (int i = 0, n = UnitAspect.IDS.length; i < n; i++) {
        String aspectId = UnitAspect.IDS[i];
        ListPreference lp = (ListPreference)findPreference(aspectId);

        // The preference is found before this check, but pressure is handled by setPressureLevel
        // below.
        if (Utils.equalsNullSafe(aspectId, "pressureLevel")) continue;

        String unitId = system.getUnit(aspectId);
        lp.f(unitId);
        int index = lp.e(unitId);
        // A system unit missing from the list entries is treated as a fatal error, not shown
        // blank.
        if (index == -1) {
          throw new RuntimeException("unitIndex = " + index + ", unitId=" + unitId + ", aspectId=" + aspectId);
        }
        CharSequence unitName = lp.O()[index];
        lp.a(LocaleManager.translate(unitName.toString()));
      }
      setPressureLevel(system.getPressureLevel());
      findPreference("unit_system").a(LocaleManager.translate(system.getName()));
    }

    private void setupPressurePreference(ListPreference lp) {
      String[] entryValues = new String[] {"sea", "location"};
      lp.a(new String[] {
              LocaleManager.translate("Sea level"),
              LocaleManager.translate("Location level")
      });
      lp.b(entryValues);
      lp.setOnPreferenceChangeListener(this);
      // The key becomes "pressure_level", which differs from the aspect id "pressureLevel", so
      // later lookups use the new key.
      lp.d("pressure_level");
      lp.b(LocaleManager.translate(LocaleManager.translate("Display pressure for")));
    }

    private void setPressureLevel(String level) {
      ListPreference lp = (ListPreference)findPreference("pressure_level");
      lp.f(level);
      // Any level but "sea" shows as "Location level".
      lp.a(LocaleManager.translate("sea".equals(level) ? "Sea level" : "Location level"));
    }

  }
}
