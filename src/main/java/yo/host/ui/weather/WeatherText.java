/*
 * Only a holder for Label; the private constructor keeps it from being instantiated.
 */
package yo.host.ui.weather;

/**
 * Weather text shown beside a provider.
 */
public final class WeatherText {
    private WeatherText() {
    }

    /**
     * A line of weather text, such as a temperature.
     */
    public static class Label {
        public String text;
    }
}
