/*
 * Fixed locale and unit choices for a scripted run. A Settings value is filled in, then apply
 * pushes its locale to LocaleManager and its unit system to UnitManager.
 */
package app.core2;

import app.i18n.LocaleManager;
import support.lib.unit.UnitManager;

/**
 * The language and units a scripted run (the promo) shows, whatever the device's settings.
 */
public final class LocaleConfig {
    private LocaleConfig() {
    }

    public static final class Settings {
        /**
         * As "en_uk".
         */
        public String locale;
        public String language;
        /**
         * A unit system id of UnitManager, as "metric".
         */
        public String units;
        /**
         * The names the run gives its locations, in the run's language: the promo's place is
         * Oxford (2640729).
         */
        public String[] locationNames = {"Oxford"};

        /**
         * The name of the index-th location of the run; the last one's for an index past them.
         */
        public String getLocationName(int index) {
            // Example: with three names, index 1 gives the second and index 7 gives the third. A
            // negative index, or an empty array, throws ArrayIndexOutOfBoundsException.
            return locationNames[Math.min(index, locationNames.length - 1)];
        }
    }

    /**
     * Selects the locale and the unit system; the texts and values shown follow them.
     */
    public static void apply(Settings settings) {
        LocaleManager.setLocale(settings.locale);
        UnitManager.getInstance().select(settings.units);
    }
}
