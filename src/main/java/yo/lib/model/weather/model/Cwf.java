/*
 * Holds the string constants for weather conditions (clouds, precipitation, intensity, mist,
 * source) and default visibilities, plus a rule for picking one interval from a list.
 * getPrecipPriority and getPriority rank thunderstorms and precipitation.
 * pickWeatherIntervalByPriorityAndIntensity walks the list and keeps the interval with the highest
 * rank, switching on equal rank by precipitation intensity.
 */
package yo.lib.model.weather.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;

public final class Cwf {
    public static final String CLOUDS_CLEAR = "clear";
    public static final String CLOUDS_FAIR = "fair";
    public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
    public static final String CLOUDS_OVERCAST = "overcast";
    public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
    public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
    public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
    public static final Cwf INSTANCE = new Cwf();
    public static final String INTENSITY_HEAVY = "heavy";
    public static final String INTENSITY_LIGHT = "light";
    public static final String INTENSITY_REGULAR = "regular";
    public static final String INTENSITY_UNKNOWN = "unknown";
    public static final String MIST_FOG = "fog";
    public static final String MIST_HAZE = "haze";
    public static final String PRECIP_HAIL = "hail";
    public static final String PRECIP_NO = "no";
    public static final String PRECIP_RAIN = "rain";
    public static final String PRECIP_SNOW = "snow";
    public static final String SOURCE_PWS = "pws";
    public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000;

    private Cwf() {
    }

    /**
     * Rain and hail rank 2; snow, "no", any other mode and null rank 1. The hash test only narrows
     * the choice and equals decides.
     */
    public static final int getPrecipPriority(String str) {
        if (str != null) {
            int hashCode = str.hashCode();
            if (hashCode != 3194844) {
                if (hashCode == 3492756 && str.equals(PRECIP_RAIN)) {
                    return 2;
                }
            } else if (str.equals(PRECIP_HAIL)) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * A thunderstorm ranks 3, above all precipitation; otherwise the precipitation mode decides,
     * so a thunderstorm with snow still ranks 3.
     */
    private final int getPriority(MomentWeather momentWeather) {
        if (momentWeather.sky.thunderstorm.have()) {
            return 3;
        }
        return getPrecipPriority(momentWeather.sky.precipitation.mode);
    }

    /**
     * Throws IllegalStateException for an empty list and returns a single element without
     * computing any priority.
     */
    public static final WeatherInterval pickWeatherIntervalByPriorityAndIntensity(List<WeatherInterval> list) {
        Intrinsics.checkParameterIsNotNull(list, "intervals");
        if (!(!list.isEmpty())) {
            throw new IllegalStateException("List empty".toString());
        } else if (list.size() == 1) {
            return list.get(0);
        } else {
            int size = list.size();
            WeatherInterval weatherInterval = null;
            // The first element is always taken. A later element replaces the pick when its
            // priority is higher. On equal priority it replaces the pick only when the pick has
            // rain, snow or hail and compareIntensity(pick, candidate) is negative. Example: for
            // [snow A, snow B, rain] the priorities are 1, 1, 2. B replaces A if
            // compareIntensity(A, B) < 0, and then rain replaces the pick on priority.
            for (int i = 0; i < size; i++) {
                WeatherInterval weatherInterval2 = list.get(i);
                if (weatherInterval != null) {
                    int priority = INSTANCE.getPriority(weatherInterval.getWeather());
                    int priority2 = INSTANCE.getPriority(weatherInterval2.getWeather());
                    boolean hasPrecipitation = weatherInterval.getWeather().sky.precipitation.isRain() || weatherInterval.getWeather().sky.precipitation.isSnow() || weatherInterval.getWeather().sky.precipitation.isHail();
                    if (priority2 == priority && hasPrecipitation && WeatherUtil.compareIntensity(weatherInterval.getWeather().sky.precipitation.intensity, weatherInterval2.getWeather().sky.precipitation.intensity) < 0) {
                        weatherInterval = weatherInterval2;
                    }
                    // Compared with the old pick's priority. Equal or lower priority keeps the
                    // current pick, including one just swapped in by intensity; higher priority
                    // falls through to the replacement.
                    if (priority2 <= priority) {
                        continue;
                    }
                }
                weatherInterval = weatherInterval2;
            }
            // Not null here: the loop ran at least twice and its first step always assigns the
            // pick.
            if (weatherInterval != null) {
                return weatherInterval;
            }
            Intrinsics.throwNpe();
            throw null;
        }
    }
}
