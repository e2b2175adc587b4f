/*
 * Derives the dew point with the Magnus formula from temperature and humidity inputs that it holds
 * by reference, each time validate is called.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.model.yodata.YoNumber;

public final class DewPoint extends YoNumber {
    private final YoNumber myHumidity;
    private final YoNumber myTemperature;

    public DewPoint(YoNumber myTemperature, YoNumber myHumidity) {
        Intrinsics.checkParameterIsNotNull(myTemperature, "myTemperature");
        Intrinsics.checkParameterIsNotNull(myHumidity, "myHumidity");
        this.myTemperature = myTemperature;
        this.myHumidity = myHumidity;
    }

    // Magnus formula
    private final float computeDewPoint(float temperature, float humidity) {
        float a = 17.271f;
        float b = 237.7f;
        // gamma = a·T/(T+b) + ln(h), and humidity is a fraction: at h = 1, ln(1) = 0 and the
        // result b·gamma/(a−gamma) reduces exactly to T.
        float gamma = (float) (((a * temperature) / (temperature + b)) + Math.log((double) humidity));
        return (b * gamma) / (a - gamma);
    }

    public final void validate() {
        // Starts as not provided. Value and source are taken only when both inputs have no error;
        // otherwise the old value stays and error marks it missing.
        this.error = "notProvided";
        YoNumber yoNumber = this.myTemperature;
        if (yoNumber.error != null) {
            return;
        }
        if (this.myHumidity.error == null) {
            setValue(computeDewPoint(yoNumber.getValue(), this.myHumidity.getValue()));
            this.error = null;
            this.source = this.myTemperature.source;
        }
    }
}
