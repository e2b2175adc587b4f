/*
 * Builds localized day and month name lists from fixed English keys passed through
 * LocaleManager.translate and hands them out through synchronized getters. Every getter calls
 * ensureInitialized, which fills all five lists in one pass while needsInit is set. reset only
 * raises that flag, so the lists are rebuilt on the next getter call, not at once. Short and
 * two-letter names are derived from the long names, so build order matters.
 */
package app.i18n

import support.core.DebugFlags
import s.a.i0.time.DateTimeFactory
import java.util.Calendar

object DateNames {
    private val englishTwoLetterDays: Array<String> = arrayOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")

    /**
     * Public, but filled only by ensureInitialized; reading it directly before any getter has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var ourLongDayNames: MutableList<String>

    private lateinit var ourLongMonthNames: MutableList<String>

    private var needsInit: Boolean = true

    lateinit var ourShortDayNames: MutableList<String>

    private lateinit var ourShortMonthNames: MutableList<String>

    private val englishDayNames: Array<String> = arrayOf<String>(
        "Sunday",
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday"
    )

    private lateinit var ourTwoLetterDayNames: MutableList<String>

    private val englishMonthNames = arrayOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    @JvmStatic
    fun formatDateLabel(time: Long, locale: String): String {
        val cal = DateTimeFactory.create()
        cal.setTimeInMillis(time)
        val day = "" + cal.getField(Calendar.DAY_OF_MONTH)
        // For "ja" the day number comes before the weekday; every other locale puts the weekday
        // first.
        return if (locale == "ja") {
            // Subtracting one maps the day-of-week field onto the Sunday-first list, so a value of
            // 1 selects the first entry.
            day + " " + getTwoLetterDayNames()[cal.getField(Calendar.DAY_OF_WEEK) - 1]
        } else {
            getTwoLetterDayNames()[cal.getField(Calendar.DAY_OF_WEEK) - 1] + " " + day
        }
    }

    @JvmStatic
    fun getLongMonthNames(): List<String> {
        synchronized(DateNames::class.java) {
            ensureInitialized()
            // Returns the internal list itself, typed read-only; a rebuild assigns a new list, so
            // earlier callers keep the old one.
            return ourLongMonthNames
        }
    }

    @JvmStatic
    fun getShortDayNames(): List<String> {
        synchronized(DateNames::class.java) {
            ensureInitialized()
            return ourShortDayNames
        }
    }

    @JvmStatic
    fun getShortMonthNames(): List<String> {
        synchronized(DateNames::class.java) {
            ensureInitialized()
            return ourShortMonthNames
        }
    }

    @JvmStatic
    fun getTwoLetterDayNames(): List<String> {
        synchronized(DateNames::class.java) {
            // The locale check runs only when DebugFlags.crashlyticsEnabled is on; otherwise the
            // names are built even with no locale set.
            if (DebugFlags.crashlyticsEnabled && !LocaleManager.isLocaleSet()) {
                throw java.lang.RuntimeException("RsLocale is not set")
            }
            ensureInitialized()
            return ourTwoLetterDayNames
        }
    }

    @JvmStatic
    @Synchronized
    fun reset() {
        needsInit = true
    }

    @JvmStatic
    fun getLongDayNames(): List<String> {
        synchronized(DateNames::class.java) {
            ensureInitialized()
            return ourLongDayNames
        }
    }

    private fun initLongDayNames() {
        ourLongDayNames = ArrayList<String>()
        for (i in englishDayNames.indices) {
            val s = englishDayNames[i]
            val dayName: String = LocaleManager.translate(s)
            ourLongDayNames.add(dayName)
        }
    }

    private fun initLongMonthNames() {
        ourLongMonthNames = ArrayList<String>()
        for (i in englishMonthNames.indices) {
            val s = englishMonthNames[i]
            var monthName: String = LocaleManager.translate(s)
            ourLongMonthNames.add(monthName)
        }
    }

    private fun initShortDayNames() {
        ourShortDayNames = ArrayList<String>()
        for (s in ourLongDayNames) {
            // Each translated long day name needs at least three characters, or substring throws.
            val shortDayName = s.substring(0, 3)
            ourShortDayNames.add(shortDayName)
        }
    }

    private fun initShortMonthNames() {
        ourShortMonthNames = ArrayList<String>()
        // The lock is reentrant and needsInit is already false, so this getter returns
        // ourLongMonthNames directly instead of rebuilding; initLongMonthNames must therefore run
        // first.
        val longMonthNames = getLongMonthNames()
        for (longMonthName in longMonthNames) {
            var shortMonthName = longMonthName
            if (longMonthName.length > 3) {
                shortMonthName = longMonthName.substring(0, 3)
            }
            ourShortMonthNames.add(shortMonthName)
        }
        if (ourShortMonthNames.size == 0) {
            throw java.lang.RuntimeException(
                "ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longMonthNames.size
                        + ", locale=" + LocaleManager.getLocale()
            )
        }
    }

    private fun initTwoLetterDayNames() {
        ourTwoLetterDayNames = ArrayList<String>()
        for (i in englishTwoLetterDays.indices) {
            val s = englishTwoLetterDays[i]
            // translate() gives back the key itself when there is no translation.
            val translated = LocaleManager.translate(s)
            val dayName = if (translated == s) "" else translated
            ourTwoLetterDayNames.add(dayName)
        }
        // Untranslated entries fall back to the first two letters of the short day name
        for (i in ourShortDayNames.indices) {
            val dayName = ourShortDayNames[i]
            if (ourTwoLetterDayNames[i] == "") {
                // Both lists hold seven Sunday-first entries; if "Mo" has no translation and the
                // short name is "Mon", the entry becomes "Mo".
                ourTwoLetterDayNames[i] = dayName.substring(0, 2)
            }
        }
    }

    // Builds all name lists once, until reset() asks for a rebuild
    private fun ensureInitialized() {
        if (!needsInit) {
            return
        }
        // Cleared before building, so the getter call inside initShortMonthNames returns at once
        // instead of recursing.
        needsInit = false
        initLongMonthNames()
        initShortMonthNames()
        initLongDayNames()
        initShortDayNames()
        initTwoLetterDayNames()
    }
}
