/*
 * Each call builds a new list. Example: with isUsa false it holds 1 plus the size of
 * FORECAST_PROVIDERS items; with isUsa true there is one more, "nws", always last.
 */
package yo.host.ui.weather;

import java.util.ArrayList;
import java.util.List;

import app.i18n.LocaleManager;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.weather.WeatherManager;

/**
 * The forecast providers to choose from: "Default" (id "", described by the provider it stands
 * for), each forecast provider, and the National Weather Service for a location in the USA.
 */
public final class ForecastProviderList {
    private ForecastProviderList() {
    }

    public static List<ProviderItem> build(String defaultProviderId, boolean isUsa) {
        List<ProviderItem> list = new ArrayList<>();
        // defaultProviderId only describes the Default entry, whose id is "".
        list.add(new ProviderItem("", LocaleManager.translate("Default"), WeatherManager.getProviderName(defaultProviderId)));
        for (String id : WeatherManager.FORECAST_PROVIDERS) {
            list.add(new ProviderItem(id, WeatherManager.getProviderName(id), null));
        }
        if (isUsa) {
            list.add(new ProviderItem("nws", WeatherManager.getProviderName("nws"), null));
        }
        return list;
    }
}
