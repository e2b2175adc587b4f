/*
 * Computes a feels-like temperature from linked temperature, humidity and wind inputs, unless a
 * custom value is provided, which then wins. validate uses wind chill at or below 10, heat index
 * at or above 20, and the plain temperature in between, and mirrors the result in safeValue. The
 * two formula helpers return the plain temperature outside their own ranges.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

public final class FeelsLikeTemperature extends YoNumber {
    private static final float MAX_WIND_CHILL_TEM = 10.0f;
    private static final float MIN_HEAT_INDEX_TEM = 20.0f;
    private static final float MIN_HUMIDITY_PERCENT = 40.0f;
    /**
     * At or below this wind speed in km/h, wind chill is not applied.
     */
    private static final float MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8f;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private final YoNumber customValue = new YoNumber();
    /**
     * NaN until validate reads a temperature. It is set to the raw temperature first and then to
     * the result, so it stays at the raw value when a needed wind or humidity input has an error.
     */
    public float safeValue = Float.NaN;
    private final YoNumber myHumidity;
    private final YoNumber myTemperature;
    private final Wind myWind;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind) {
        Intrinsics.checkParameterIsNotNull(temperature, "temperature");
        Intrinsics.checkParameterIsNotNull(humidity, "humidity");
        Intrinsics.checkParameterIsNotNull(wind, "wind");
        this.myTemperature = temperature;
        this.myHumidity = humidity;
        this.myWind = wind;
    }

    private final float computeHeatIndex() {
        float value = this.myTemperature.getValue();
        float humidity = this.myHumidity.getValue();
        // Humidity is a fraction, so 0.4 becomes 40 for the MIN_HUMIDITY_PERCENT test.
        float humidityPercent = ((float) 100) * humidity;
        if (value < MIN_HEAT_INDEX_TEM) {
            return value;
        }
        if (humidityPercent < MIN_HUMIDITY_PERCENT) {
            return value;
        }
        // From 20 up to 27, a simpler formula based on vapour pressure e =
        // h·6.105·exp(17.27T/(237.7+T)) gives 0.567T + 0.393e + 3.94.
        if (value < 27) {
            float vaporPressure = (float) (((double) humidity) * 6.105d * Math.exp((17.27d * ((double) value)) / (237.7d + ((double) value))));
            return (float) ((((double) value) * 0.567d) + (((double) vaporPressure) * 0.393d) + 3.94d);
        }
        // From 27 up, the regression works in Fahrenheit with humidity in percent, and the result
        // is converted back to Celsius; for example, 30 °C enters as 86 °F.
        float fahrenheit = (float) ((((double) value) * 1.8d) + 32.0d);
        double heatIndex = 2.04901523d * fahrenheit + -42.379d + 10.14333127d * humidityPercent - 0.22475541d * fahrenheit * humidityPercent
                - Math.pow(10.0d, -3.0d) * 6.83783d * Math.pow((double) fahrenheit, 2.0d)
                - Math.pow(10.0d, -2.0d) * 5.481717d * Math.pow((double) humidityPercent, 2.0d);
        float heatIndexF = (float) (heatIndex
                + Math.pow(10.0d, -3.0d) * 1.22874d * Math.pow((double) fahrenheit, 2.0d) * humidityPercent
                + Math.pow(10.0d, -4.0d) * 8.5282d * fahrenheit * Math.pow((double) humidityPercent, 2.0d)
                - Math.pow(10.0d, -6.0d) * 1.99d * Math.pow((double) fahrenheit, 2.0d) * Math.pow((double) humidityPercent, 2.0d));
        return (float) (((double) (heatIndexF - 32)) / 1.8d);
    }

    private final float computeWindChill() {
        float value = this.myTemperature.getValue();
        float gustsSpeed = this.myWind.gustsSpeed.getValue();
        // Gusts are used when present, otherwise the steady speed. The speed is treated as m/s and
        // converted with ×3.6, so 5 m/s becomes 18 km/h; abs drops the sign.
        float windSpeedKph = 3600.0f * (Math.abs(Float.isNaN(gustsSpeed) ? this.myWind.speed.getValue() : gustsSpeed) / 1000.0f);
        if (value > MAX_WIND_CHILL_TEM) {
            return value;
        }
        // Above 4.8 km/h the wind chill formula applies; otherwise the raw temperature is
        // returned.
        if (!(windSpeedKph <= MIN_WIND_CHILL_WIND_SPEED_KPH)) {
            return (float) ((0.6215d * ((double) value)) + 13.12d - (Math.pow((double) windSpeedKph, 0.16d) * 11.37d) + (((double) value) * 0.3965d * Math.pow((double) windSpeedKph, 0.16d)));
        }
        return value;
    }

    /**
     * Also clears the custom override, so the next validate computes from the inputs again.
     */
    public void clear() {
        super.clear();
        this.customValue.clear();
    }

    public final YoNumber getCustomValue() {
        return this.customValue;
    }

    /**
     * Copies the computed number and the custom override; safeValue and the linked inputs are not
     * copied.
     */
    public final void setContent(FeelsLikeTemperature feelsLikeTemperature) {
        Intrinsics.checkParameterIsNotNull(feelsLikeTemperature, "p");
        super.setNumber(feelsLikeTemperature);
        this.customValue.setNumber(feelsLikeTemperature.customValue);
    }

    public final void validate() {
        // setValue clears the error, so "notProvided" is set after it.
        setValue(Float.NaN);
        this.error = "notProvided";
        // A provided custom value skips the computation and brings its own error and source;
        // safeValue is not touched on this path.
        if (this.customValue.isProvided()) {
            setValue(this.customValue.getValue());
            YoDataEntity yoDataEntity = this.customValue;
            this.error = yoDataEntity.error;
            this.source = yoDataEntity.source;
            return;
        }
        YoNumber yoNumber = this.myTemperature;
        if (yoNumber.error == null) {
            this.safeValue = yoNumber.getValue();
            float temperature = this.safeValue;
            // 10 matches MAX_WIND_CHILL_TEM. Example: 5 °C goes to wind chill, 15 °C keeps its
            // value, and 25 °C goes to heat index.
            if (temperature <= 10.0f) {
                if (this.myWind.speed.error != null) {
                    // A wind speed error leaves the value NaN and error at notProvided.
                    return;
                }
                temperature = computeWindChill();
            } else if (temperature >= MIN_HEAT_INDEX_TEM) {
                if (this.myHumidity.error != null) {
                    return;
                }
                temperature = computeHeatIndex();
            }
            setValue(temperature);
            this.safeValue = temperature;
            this.error = null;
        }
    }
}
