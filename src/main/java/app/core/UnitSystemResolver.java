package app.core;

import app.i18n.LocaleManager;
import support.lib.unit.UnitManager;

/**
 * The name of the unit system in use, translated.
 */
public final class UnitSystemResolver {
    private UnitSystemResolver() {
    }

    public static String current() {
        return LocaleManager.translate(UnitManager.getInstance().getUnitSystem().getName());
    }
}
