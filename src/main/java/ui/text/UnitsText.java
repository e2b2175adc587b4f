/*
 * Reads the active unit system from the UnitManager singleton and passes its name through
 * LocaleManager.translate, so the summary follows the current language.
 */
package ui.text;

import app.i18n.LocaleManager;
import support.lib.unit.UnitManager;

/**
 * The line that sums up the selected units, as the settings show it.
 */
public final class UnitsText {
    private UnitsText() {
    }

    public static String getSummary() {
        return LocaleManager.translate(UnitManager.getInstance().getUnitSystem().getName());
    }
}
