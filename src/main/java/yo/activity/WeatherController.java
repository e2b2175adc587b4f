/*
 * Forwards refresh to the fragment's app controller. dispose drops the fragment, so refresh must
 * not be called after it.
 */
package yo.activity;

/**
 * The main screen's weather reload: the weather of the shown location is downloaded again.
 */
public class WeatherController {
    private MainFragment fragment;

    public WeatherController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void refresh() {
        fragment.getAppController().refreshWeather();
    }

    public void dispose() {
        fragment = null;
    }
}
