/*
 * Translates English sky descriptions into the current locale. Comma-separated text is split into
 * tokens. Each token is cut into an optional intensity word, a qualifier, the phenomenon, a
 * trailing postfix and a trailing "In Vicinity" descriptor. Each part is translated through
 * LocaleManager.translate and put back in that order. Results are cached per input text, and the
 * cache is cleared by a locale listener registered on the first call. Phenomena with no entry are
 * reported to CrashReporter and kept in English.
 */
package yo.lib.model.weather

import support.core.CrashReporter

import app.i18n.LocaleManager
import app.event.Event
import app.event.Listener

object SkyDescriptionLocale {

    /**
     * Intensity words, matched only at the start of a token; each value is the key passed to
     * translate.
     */
    private val prefix0Map by lazy {
        HashMap<String, String>().apply {
            put("Light", "Light")
            put("Heavy", "Heavy")
        }
    }

    /**
     * Qualifiers, matched at the start after any intensity word has been removed; only the first
     * matching key is used.
     */
    private val prefixMap by lazy {
        HashMap<String, String>().apply {
            put("Shallow", "Shallow")
            put("Partial", "Partial")
            put("Patches", "Patches")
            put("Freezing", "Freezing")
            put("Blowing", "Blowing")
            put("Low Drifting", "Low Drifting")
        }
    }

    /**
     * Endings matched only at the end of a token; the plural "Showers" is translated through the
     * key "Shower".
     */
    private val postfixMap by lazy {
        HashMap<String, String>().apply {
            put("Showers", "Shower")
            put("Drizzle", "Drizzle")
        }
    }

    /**
     * Keys must equal the whole remaining phenomenon text, and values are translation keys.
     * Several keys share a value, so "Overcast" and "Cloudy" both translate via "Cloudy".
     */
    private val phenomMap by lazy {
        HashMap<String, String>().apply {
            put("Clear", "Clear")
            put("Fair", "Fair")
            put("Cloudy", "Cloudy")
            put("Overcast", "Cloudy")
            put("Rain", "Rain")
            put("Sleet", "Sleet")
            put("Snow", "Snow")
            put("Showers", "Shower")
            put("Hail", "Hail")
            put("Thunderstorm", "Thunderstorm")
            put("Fog", "Fog")
            put("Mist", "Mist")
            put("Smoke", "Smoke")
            put("Sand", "Sand")
            put("Haze", "Haze")
            put("Spray", "Spray")
            put("Drizzle", "Drizzle")
            put("Snow And Thunder", "Snow And Thunder")
            put("Thunderstorm Rain", "Rain And Thunder")
            put("Thunderstorms and Rain", "Rain And Thunder")
            put("Sleet Showers", "Sleet Showers")
            put("Snow Showers", "Snow Showers")
            put("Partly Cloudy", "Partly Cloudy")
            put("Mostly Cloudy", "Mostly Cloudy")

            put("Showers With Thunder", "Shower With Thunder")

            put("Rain And Thunder", "Rain And Thunder")
            put("Snow Grains", "Snow Grains")
            put("Ice Crystals", "Ice Crystals")
            put("Ice Pellets", "Ice Pellets")
            put("Small Hail", "Small Hail")
            put("Unknown Precipitation", "Unknown Precipitation")
            put("Volkanic Ash", "Volkanic Ash")
            put("Widespread Dust Haze", "Widespread Dust Haze")
            put("Well Developed Dust / Sand Whirls", "Sand Whirls")

            put("Scattered Clouds", "Scattered Clouds")
        }
    }

    /**
     * Trailing phrase to find, and the key translated in its place.
     */
    private var ourLastDescriptor = "In Vicinity"
    private var ourLastDescriptorKey = "In Vicinity"
    private var onLocaleChange: Listener<Event>? = null
    /**
     * Maps each full input text to its translated result.
     */
    private val ourTextToLocalMap = HashMap<String, String>()

    @JvmStatic
    fun get(text: String): String {
        // Cached translations are dropped when the locale changes
        if (onLocaleChange == null) {
            onLocaleChange = Listener<Event> {
                ourTextToLocalMap.clear()
            }
            LocaleManager.observers.add(onLocaleChange!!)
        }
        var value = ourTextToLocalMap[text]
        if (value == null) {
            value = getImpl(text)
            ourTextToLocalMap[text] = value
        }
        return value
    }

    private fun getImpl(text: String): String {
        var s = text

        // For example, "Light Rain, Fog" splits into "Light Rain" and " Fog"; each is translated
        // and the results are joined with ", ".
        val tokens = s.split(",")
        var result = ""
        for (token in tokens) {
            val localToken = getLocalToken(token)
            if ("" != result) {
                result += ", "
            }
            result += localToken
        }
        return result
    }

    // Splits a token into intensity, qualifier, phenomenon, postfix and trailing descriptor and translates each part
    private fun getLocalToken(token: String): String {
        var s = token
        s = s.trim { it <= ' ' }

        var t0: String? = null
        for (t0Key in prefix0Map.keys) {
            // A match at index 0 means the token starts with the key. For example, "Heavy Freezing
            // Drizzle" gives t0 from "Heavy" and leaves "Freezing Drizzle" for the next step.
            if (s.indexOf(t0Key) == 0) {
                // Falls back to the English key when translate returns null.
                t0 = LocaleManager.translate(prefix0Map.getValue(t0Key)) ?: t0Key
                s = s.substring(t0Key.length).trim { it <= ' ' }
                break
            }
        }

        var prefix: String? = null
        for (prefixKey in prefixMap.keys) {
            if (s.indexOf(prefixKey) == 0) {
                prefix = LocaleManager.translate(prefixMap.getValue(prefixKey)) ?: prefixKey
                s = s.substring(prefixKey.length).trim { it <= ' ' }
                break
            }
        }

        var descriptor: String? = null
        val i0 = s.lastIndexOf(ourLastDescriptor)
        // The descriptor counts only when it ends the token, so "Fog In Vicinity" leaves "Fog"
        // with the translated descriptor.
        if (i0 == s.length - ourLastDescriptor.length && i0 != -1) {
            descriptor = LocaleManager.translate(ourLastDescriptorKey)
            s = s.substring(0, i0).trim { it <= ' ' }
        }

        var postfix: String? = null

        // "Snow Showers" has its own phenomMap entry, so it is kept whole instead of being cut
        // down to "Snow" plus a postfix.
        if (s != "Snow Showers") {
            for (postfixKey in postfixMap.keys) {
                val i2 = s.lastIndexOf(postfixKey)
                // The i2 != 0 check keeps a token that is only "Drizzle" or "Showers" as the
                // phenomenon. For example, "Rain Showers" becomes "Rain" with postfix "Shower",
                // while "Freezing Drizzle" leaves "Drizzle" untouched.
                if (i2 == s.length - postfixKey.length && i2 != -1 && i2 != 0) {
                    postfix = LocaleManager.translate(postfixMap.getValue(postfixKey))
                    s = s.substring(0, i2).trim { it <= ' ' }
                    break
                }
            }
        }

        val localPhenom =
                if (phenomMap[s] != null) {
                    LocaleManager.translate(phenomMap.getValue(s))
                } else {
                    null
                }

        // An unknown phenomenon is reported once per uncached text and left in English, so the
        // result stays readable.
        if (localPhenom == null) {
            CrashReporter.report("token", s)
            CrashReporter.report(IllegalStateException("token translation not found"))
        }
        else {
            s = localPhenom
        }

        // Parts are joined by single spaces in parse order, for example intensity, qualifier,
        // phenomenon, postfix, descriptor.
        var result = ""
        if (t0 != null) {
            result += "$t0 "
        }
        if (prefix != null) {
            result += prefix + " "
        }
        result += s
        if (postfix != null) {
            result += " $postfix"
        }
        if (descriptor != null) {
            result += " $descriptor"
        }
        return result
    }
}
