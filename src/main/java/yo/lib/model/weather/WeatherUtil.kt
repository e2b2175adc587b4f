/*
 * Turns a MomentWeather snapshot into localized display strings for sky description, temperatures,
 * humidity, pressure, visibility, wind and update time, and offers small numeric helpers for
 * precipitation intensity and weather age. Most formatters first check weather.have, the field's
 * error and often isExpired, and fall back to a "?" form when the data cannot be shown. Numbers
 * are formatted through the UnitManager singleton, so the active unit system decides the units,
 * and labels go through LocaleManager translations. Age-based text comes from getWeatherAgeSec,
 * which formatUpdateTimeWhen, isUpdatedJustNow and formatUpdateTime each call, reading the clock
 * separately every time.
 */
package yo.lib.model.weather

import support.core.CrashReporter

import rs.lib.time.TimeFormatter
import rs.lib.util.Utils
import support.core.Logger
import s.a.i0.time.DateUtils
import s.a.download.InternetAccess
import app.i18n.LocaleManager
import support.lib.unit.UnitManager
import support.lib.unit.Units
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.yodata.YoNumber
import kotlin.math.abs

object WeatherUtil {
    /**
     * Width of one of the 16 compass sectors (360 / 16); formatWindDirection centres each sector
     * on a multiple of this value.
     */
    private const val WIND_SECTOR_DEGREES = 22.5f
    /**
     * Placeholder returned when a temperature cannot be shown; formatHumidity also returns it when
     * the humidity value is NaN.
     */
    const val TEMPERATURE_UNKNOWN = "?"

    /**
     * Orders two intensity words by rank via getIntensityInt; the result is positive when s1 is
     * stronger, e.g. "heavy" against "light" gives 3 - 1 = 2, and null or unknown words rank 0.
     */
    @JvmStatic
    fun compareIntensity(s1: String?, s2: String?): Int {
        val i1 = getIntensityInt(s1)
        val i0 = getIntensityInt(s2)
        return i1 - i0
    }

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val sky = weather.sky
        val param = sky.description
        var value = ""
        // An error on the description or a snapshot without data yields the translated label
        // followed by " ?" instead of any description text.
        if (param.error != null || !weather.have) {
            value = LocaleManager.translate("Description") + " ?"
        } else {
            var text = param.getValue()
            // A description field without an error is expected to hold text, so null here is
            // treated as a broken state and thrown.
            if (text == null) {
                throw IllegalStateException("param.value is null")
            }
            // Fields flagged isNoTranslate are shown verbatim; otherwise SkyDescriptionLocale
            // supplies a translation, and the raw text is kept when it has none.
            if (!param.isNoTranslate) {
                val translated = SkyDescriptionLocale.get(text)
                if (translated != null) {
                    text = translated
                }
            }
            value = text
        }
        return value
    }

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val tem = weather.dewPoint
        var result = LocaleManager.translate("Dew point")
        var value = ""
        // Unlike formatFeelsLike, an expired snapshot also hides the dew point.
        if (tem.error != null || !weather.have || weather.isExpired) {
          result += " ?"
        } else {
            // The degree sign is appended by hand after formatting, as formatFeelsLike also does.
            value = UnitManager.getInstance().format("temperature", tem.getValue(), false)
            value += "°"
            result += " " + value
        }
        return result
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        var result = LocaleManager.translate("Feels like") + " "
        val feelsLike = weather.feelsLikeTemperature
        val error = feelsLike.error
        if (error != null || !weather.have) {
           result += "?"
        } else {
            result += UnitManager.getInstance().format("temperature", feelsLike.value, false) + "°"
        }
        return result
    }

    /**
     * Maps a provider id to a translated "Forecast from {0}" line with a fixed display name; ids
     * are compared case-sensitively, and an unknown id gives an empty string.
     */
    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        var result = ""
        if ("yrno" == providerId) {
            result = LocaleManager.format("Forecast from {0}", "MET Norway")
        }
        if ("nws" == providerId) {
            result = LocaleManager.format("Forecast from {0}", "NWS")
        }
        if ("owm" == providerId) {
            result = LocaleManager.format("Forecast from {0}", "OWM")
        }
        if ("foreca" == providerId) {
            result = LocaleManager.format("Forecast from {0}", "Foreca")
        }
        return result
    }

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        val humidity = weather.humidity
        // Missing data gives the label with "?", but the success path returns only the percentage,
        // without the label.
        if (humidity.error != null || !weather.have) return LocaleManager.translate("Humidity") + " " + "?"
        // A NaN humidity is reported to CrashReporter together with the whole snapshot and shown
        // as "?".
        if (humidity.value.isNaN()) {
            CrashReporter.report("weather", weather.toString())
            CrashReporter.report(IllegalStateException("Humidity is null"))
            return TEMPERATURE_UNKNOWN
        }
        // The value is a fraction scaled to percent and rounded, e.g. 0.456 becomes 45.6 and then
        // "46%".
        return Math.round((humidity.value).toFloat() * 100).toString() + "%"
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val pressure = weather.pressure
        // Station pressure is the default value handed to the formatter.
        var mb = pressure.value
        val locationUnitSystem = UnitManager.getInstance()
        // With the "sea" pressure level, sea-level pressure is shown instead of station pressure.
        var isSea = Utils.equalsNullSafe(locationUnitSystem.unitSystem.pressureLevel, "sea")
        if (isSea) {
            mb = pressure.valueSea
        }
        return UnitManager.getInstance().format("pressure", mb, true)
    }

    /**
     * Behaves like formatWindDirection(weather), except that a variable direction gives an empty
     * string instead of the translated "Variable".
     */
    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val wind = weather.wind
        var result = ""
        if (weather.have && !weather.isExpired && wind.error == null) {
            val rawDirection = wind.direction
            if (rawDirection.variable) {
                result = ""
            } else {
                result = formatWindDirection(rawDirection.value, true, false)
            }
            return result
        }

        return result
    }

    @JvmStatic
    @JvmOverloads
    fun formatTemperature(weather: MomentWeather, vertical: Boolean, isC: Boolean = false): String {
        return formatTemperature(weather, weather.temperature, vertical, isC)
    }

    /**
     * Joins title and age with ": " when the data is fresh and with a space otherwise; an unknown
     * age (-1) also counts as fresh, so it gives the title, a colon and "?".
     */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, vertical: Boolean): String {
        var result = formatUpdateTimeTitle(weather, vertical)
        val when_ = formatUpdateTimeWhen(weather)
        if (isUpdatedJustNow(weather)) {
            result += ": " + when_
        } else {
            result += " " + when_
        }
        return result
    }

    @JvmStatic
    fun formatUpdateTimeTitle(weather: MomentWeather, vertical: Boolean): String {
        var result = ""
        val source = weather.source
        // Observed data is labelled "Observed" only when it has a station id and was not
        // substituted; otherwise it is labelled "Updated".
        if (Utils.equalsNullSafe(source, "current")) {
            result = LocaleManager.translate("Observed")
            if (weather.stationId == null || weather.isSubstituted) {
                result = LocaleManager.translate("Updated")
            }
        } else if (Utils.equalsNullSafe(source, "nowcasting") && vertical) {
            result = LocaleManager.translate("Updated")
        } else if (Utils.equalsNullSafe(source, "forecast")) {
            result = LocaleManager.translate("Forecast issued")
        } else {
            result = LocaleManager.translate("Updated")
        }
        return result
    }

    @JvmStatic
    fun formatUpdateTimeWhen(weather: MomentWeather): String {
        val age = getWeatherAgeSec(weather)
        var when_ = "?"
        // An unknown update time (-1) leaves "?"; an age of 0 to 60 seconds becomes "Just now",
        // and older ages are rendered by TimeFormatter.formatAge from seconds.
        if (age != -1L) {
            when_ = TimeFormatter.formatAge(age)
            if (isUpdatedJustNow(weather)) {
                when_ = LocaleManager.translate("Just now")
            }
        }
        return when_
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val visibility = weather.visibility
        val raw = visibility.raw
        var result = LocaleManager.translate("Visibility")
        if (raw.error != null || !weather.have) {
           result += " ?"
        } else {
            var distanceValue = ""
            // Unlimited visibility skips all unit handling.
            if (raw.isUnlimited) {
                distanceValue = LocaleManager.translate("Unlimited")
            } else {
                val distance = raw.distance
                val locationUnitSystem = UnitManager.getInstance()
                var unit = locationUnitSystem.unitSystem.getUnit("distance")
                // Below 2000 in the raw distance value, the system's long unit switches to its
                // short one (mile to foot, km to m) so short distances get a finer unit; other
                // units stay as configured.
                if (distance < 2000) {
                    if (unit == "mile") {
                        unit = "foot"
                    } else if (unit == "km") {
                        unit = "m"
                    }
                }
                // The chosen unit is passed to format as an override of the system unit.
                distanceValue = UnitManager.getInstance().format("distance", distance, true, unit)
            }
            result += " " + distanceValue
        }
        return result
    }

    /**
     * Gives an empty string for missing, expired or errored wind, the translated "Variable" for a
     * variable direction, and otherwise an abbreviated 8-point name from the float overload.
     */
    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val wind = weather.wind
        var result = ""
        if (weather.have && !weather.isExpired && wind.error == null) {
            val rawDirection = wind.direction
            if (rawDirection.variable) {
                result = LocaleManager.translate("Variable")
            } else  {
                result = formatWindDirection(rawDirection.value, true, false)
            }
        }
        return result
    }

    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val wind = weather.wind
        var v = wind.speed.value
        // Invalid data gives a bare "?" without any unit.
        if (!weather.have || weather.isExpired || wind.error != null) {
            return "?"
        }
        if (wind.speed.calm) {
            return LocaleManager.translate("Calm")
        }
        // Speeds are formatted from their absolute values.
        var si_wind = UnitManager.getInstance().format("wind_speed", abs(v), false)
        val gust_v = wind.gustsSpeed.value
        // A gust is appended as a range only when it is a number, differs from the speed by more
        // than 0.01 and still differs after formatting; if both format to the same text, a single
        // value is shown.
        if (!gust_v.isNaN()) {
            if (Math.abs(abs(v) - abs(gust_v)) > 0.01) {
                val si_gust = UnitManager.getInstance().format("wind_speed", abs(gust_v), false)
                if (si_gust != si_wind) {
                    si_wind += "-" + si_gust
                }
            }
        }
        // The postfix for the current wind unit comes from Units and follows a space.
        var unit = UnitManager.getInstance().unitSystem.getUnit("wind_speed")
        var postfix = Units.getPostfix(unit)
        return si_wind + " " + postfix
    }

    @JvmStatic
    private fun getIntensityInt(s: String?): Int {
        if (s == null) return 0
        return when (s) {
            "heavy" -> 3
            "regular" -> 2
            "light" -> 1
            else -> 0
        }
    }

    // Returns -1 when the update time is unknown
    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        // An updateTime of 0 marks an unknown time.
        val updateTime = weather.updateTime.value
        if (updateTime == 0.toLong()) return -1
        // The millisecond difference is floored to whole seconds, e.g. 90500 ms ago gives 90;
        // timestamps in the future are clamped to 0.
        var ageSec = kotlin.math.floor(((DateUtils.now() - updateTime) / 1000f).toDouble()).toLong()
        if (ageSec < 0) ageSec = 0
        return ageSec
    }

    @JvmStatic
    fun isUpdatedJustNow(weather: MomentWeather): Boolean {
        // Also true for -1, the unknown-age marker, because it is not greater than 60.
        val age = getWeatherAgeSec(weather)
        return age <= 60
    }

    @JvmStatic
    fun mapRainRateToIntensity(rate: Float?): String? {
        // The argument must not be null; NaN means no rate and gives null.
        if (rate!!.isNaN()) return null
        var horizontal_rate = rate
        // Negative rates are logged and treated as zero, which then yields null just like a zero
        // rate.
        if (rate < 0) {
            Logger.logSevere("rate < 0")
            horizontal_rate = 0f
        }
        if (horizontal_rate == 0f) return null
        // Bands are (0, 1] light, (1, 4] regular and above 4 heavy, e.g. 2.5 gives "regular";
        // these words match the ranks in getIntensityInt.
        if ((horizontal_rate <= 1.0)) return "light"
        return if (horizontal_rate <= 4.0) "regular" else "heavy"
    }

    @JvmStatic
    fun formatTemperature(
        weather: MomentWeather,
        tem: YoNumber,
        vertical: Boolean,
        isC: Boolean
    ): String {
        // Reads as: no data, or expired while internet access is not locked, or a field error; so
        // while access is locked, an expired temperature is still shown.
        if (!weather.have || !InternetAccess.isAccessLocked() && weather.isExpired || tem.error != null) {
            return TEMPERATURE_UNKNOWN
        }
        return formatTemperature(tem.getValue(), vertical, isC)
    }

    @JvmStatic
    fun formatTemperature(value: Float, vertical: Boolean, isC: Boolean): String {
        // Without isC, a Fahrenheit unit system gets no degree sign and any other gets "°"; isC
        // forces "°".
        var postfix = if (!isC) {
           val locationUnitSystem = UnitManager.getInstance()
            val unit = locationUnitSystem.unitSystem.isFahrenheit
            if (unit) "" else "°"
        } else "°"
        // Vertical layout replaces that choice with the unit's postfix from Units.
        if (vertical) {
            val locationUnitSystem = UnitManager.getInstance()
            postfix = Units.getPostfix(locationUnitSystem.unitSystem.getUnit("temperature"))
        }
        return UnitManager.getInstance().format("temperature", value, false) + postfix
    }

    @JvmStatic
    fun formatWindDirection(direction: Float, abbreviation: Boolean, intercardinal: Boolean): String {
        // A NaN direction gives an empty string.
        if (direction.isNaN()) return ""
        // Abbreviated names are joined directly, full names with hyphens between the parts.
        var separator = if (abbreviation) "" else "-"
        val locale = LocaleManager.getLocale()
        var language = LocaleManager.languageOf(locale)
        var north = LocaleManager.translate("North")
        // Abbreviation keeps the first character of each translated name, with fixed overrides for
        // "pl", "uk" and "hu"; the "hu" west override has two letters.
        if (abbreviation) {
            north = north.substring(0, 1)
            if ("pl" == language) {
               north = "N"
            } else if ("uk" == language) {
               north = "Пн"
            }
        }
        var south = LocaleManager.translate("South")
        if (abbreviation) {
            south = south.substring(0, 1)
            if ("pl" == language) {
                south = "S"
            } else if ("uk" == language) {
               south = "Пд"
            }
        }
        var west = LocaleManager.translate("West")
        if (abbreviation) {
            west = west.substring(0, 1)
            if ("pl" == language) {
                west = "W"
            } else if ("hu" == language) {
                west = "NY"
            }
        }
        var east = LocaleManager.translate("East")
        if (abbreviation) {
            // The "pl" override is set before the substring, which then keeps "E" unchanged.
            if ("pl" == language) {
                east = "E"
            }
            east = east.substring(0, 1)
        }
        // 16 sectors of WIND_SECTOR_DEGREES each, north centred on 0
        if (direction < WIND_SECTOR_DEGREES / 2 || direction > 360 - WIND_SECTOR_DEGREES / 2) return north
        // With intercardinal false the three-part sectors are skipped, so each 8-point name covers
        // 45 degrees: 30 passes 33.75 and is caught below 56.25 as north+east; with intercardinal
        // true, 30 gives north+north+east.
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 1.5f) return north + separator + north + separator + east
        if (direction < WIND_SECTOR_DEGREES * 2.5f) return north + separator + east
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 3.5f) return east + separator + north + separator + east
        if (direction < WIND_SECTOR_DEGREES * 4.5f) return east
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 5.5f) return east + separator + south + separator + east
        if (direction < WIND_SECTOR_DEGREES * 6.5f) return south + separator + east
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 7.5f) return south + separator + south + separator + east
        if (direction < WIND_SECTOR_DEGREES * 8.5f) return south
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 9.5f) return south + separator + south + separator + west
        if (direction < WIND_SECTOR_DEGREES * 10.5f) return south + separator + west
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 11.5f) return west + separator + south + separator + west
        if (direction < WIND_SECTOR_DEGREES * 12.5f) return west
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 13.5f) return west + separator + north + separator + west
        if (direction < WIND_SECTOR_DEGREES * 14.5f) return north + separator + west
        if (intercardinal && direction < WIND_SECTOR_DEGREES * 15.5f) return north + separator + north + separator + west
        // Only the boundary value 348.75 reaches this test, because the north check above uses
        // strict comparisons.
        if (direction < WIND_SECTOR_DEGREES * 16.5f) return north
        Logger.logSevere("WindArrow, text not found for direction")
        return ""
    }

}
